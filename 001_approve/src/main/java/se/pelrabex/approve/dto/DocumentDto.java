/*
 * Turns a REST document into a serializable shape: id, content type, sprite CSS class, panel flag,
 * titles, per-locale contents and prefix. The constructor resolves the icon through
 * SpriteIconsBean. It builds contents only for the context's languages and passes MANAGED content
 * through LinkResolver.fixLinks. Equality and hash code depend only on the id.
 */
package se.pelrabex.approve.dto;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.helper.LinkResolver;
import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestDocumentID;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestService;

public class DocumentDto {

  private RestDocumentID id;
  private String  type;
  private String  icon;
  private boolean showInPanel;
  private Map<RestLocale, String> titles;
  private Map<RestLocale, String> contents;
  private String prefix;

  public DocumentDto(final RestBasicDocument document,
                     final SpriteIconsBean spriteIconsBean,
                     final long repoId,
                     final RestService restService,
                     final RestContext context) {
    // A null document id fails here with NullPointerException.
    this.id = Objects.requireNonNull(document.getId());
    type = document.getContentType();
    // An icon URL absent from the sprite map yields an empty class name.
    icon = spriteIconsBean.getCssClassNameForStringUrl(document.getIcon());
    showInPanel = document.showInPanel();
    titles = document.getTitles();
    // Languages with no content string are skipped. A document with English text only, in a
    // context with English and Swedish, gives one entry. Two languages sharing a locale would make
    // toMap throw IllegalStateException.
    contents = context.languages().stream()
      .filter(restLanguage -> document.getContents().getString(restLanguage.getLocale().getCombinedISOCode()) != null)
      .collect(Collectors.toMap(
        RestLanguage::getLocale,
        restLanguage -> "MANAGED".equals(type) ?
          LinkResolver.fixLinks(repoId, document.getContents().getString(restLanguage.getLocale().getCombinedISOCode()),
            restService, restLanguage.getLocale()) :
          document.getContents().getString(restLanguage.getLocale().getCombinedISOCode())
      ));
    prefix = document.getPrefix();
  }

  public RestDocumentID getId() {
    return id;
  }

  public void setId(final RestDocumentID id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public boolean isShowInPanel() {
    return showInPanel;
  }

  public void setShowInPanel(boolean showInPanel) {
    this.showInPanel = showInPanel;
  }

  public Map<RestLocale, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<RestLocale, String> titles) {
    this.titles = titles;
  }

  public Map<RestLocale, String> getContents() {
    return contents;
  }

  public void setContents(final Map<RestLocale, String> contents) {
    this.contents = contents;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Compares by id alone, so two DTOs for the same document with different contents are equal. A
   * null id equals only another null id.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DocumentDto that = (DocumentDto) o;

    return id != null ? id.equals(that.id) : that.id == null;
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }
}
