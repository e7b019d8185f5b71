package se.pelrabex.security.api.random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * An immutable ordered set of unique symbols. A symbol can be any string-value (note that java
 * internally encodes strings using UTF-16 and that the actual codepoints and glyphs are not
 * straight forward to deduce).
 *
 * SymbolSets can be created via the factory methods
 * {@link #create(java.util.List)}
 * {@link #createFromCodepoints(java.util.stream.IntStream)}
 * {@link #createFromStrings(java.lang.String[])}
 * but also be combined via concatenation with another SymbolSet or by successively adding symbols
 * or by adding codepoints.
 */
public final class SymbolSet {

  /**
   * The list of uniques symbols.
   */
  private final List<String> symbols;

  /**
   * A private constructor for a symbolSet. Use one of the creation methods to instantiate a
   * SymbolSet.
   *
   * @param symbols the symbols to be added to an empty symbol set
   * @throws NullPointerException if symbols is null
   */
  private SymbolSet(final List<String> symbols){
    Objects.requireNonNull(symbols);
    // distinct keeps the first occurrence of each symbol in its original order. That deduplicated
    // size is the radix RandomStringGenerator uses, so duplicates here would skew permutations and
    // entropy. The list is copied, so later changes to the caller's list have no effect.
    this.symbols = symbols.stream().distinct().collect(Collectors.toList());
  }

  /**
   * Creates a SymbolSet from the given int stream. Each int will be mapped to a unicode point and
   * and produce a symbol of the given SymbolSet. Note that if a symbols is added that already
   * exists in the SymbolSet it will be discarded to conserve the integrity of RandomStringGenrator
   * entropy normal form (i.e. no duplicates).
   *
   * @param codepoints the stream of codepoints to add to the SymbolSet
   * @return a new SymbolSet from the given stream of codepoints
   */
  public static SymbolSet createFromCodepoints(final IntStream codepoints){
    // Starts from an empty set, so duplicate codepoints in the stream collapse to their first
    // occurrence.
    return new SymbolSet(new ArrayList<>()).addSymbols(codepoints);
  }

  /**
   * Creates a symbol set from the given String parameters.
   *
   * @param strings the symbols to create a symbol set from
   * @return a symbol set from the given string parameters
   */
  public static SymbolSet createFromStrings(final String... strings){
    return create(Arrays.asList(strings));
  }

  /**
   * Creates a symbolSet from the given list of symbols. Note that if a symbol that already exists
   * in the SymbolSet and will thus be discarded to conserve the integrity of RandomStringGenrator
   * entropy normal form (i.e. no duplicates).
   *
   * @param symbols the symbol to add to the SymbolSet
   * @throws NullPointerException if symbols is null
   * @return a new SymbolSet with the given list of symbols added.
   */
  public static SymbolSet create(final List<String> symbols){
    return new SymbolSet(symbols);
  }

  /**
   * Adds the given symbolset to this symbolset and returns the result. The result is a valid symbol
   * set containing unique symbols. Note that duplicates will be discarded to conserve the integrity
   * of RandomStringGenrator entropy normal form (i.e. no duplicates).
   *
   * @param symbolSet the symbolSet to concatenate with this symbolset
   * @throws NullPointerException if symbolSet is null
   * @return a new SymbolSet that is the concatenation of this symbolset and the given symbolset.
   */
  public SymbolSet addSymbolSet(final SymbolSet symbolSet){
    // This set's symbols come first, and only the new symbols of the other set are appended after
    // them. A null symbolSet throws NullPointerException here.
    final List<String> copy = new ArrayList<>(symbols);
    copy.addAll(symbolSet.symbols);
    return new SymbolSet(copy);
  }

  /**
   * Adds the given symbol to this symbol set. Note that if the symbol already exists in the
   * symbolset it will be discarded to conserve the integrity of RandomStringGenrator entropy normal
   * form (i.e. no duplicates).
   *
   * @param symbol the symbol to append
   * @return a new symbolset combining the symbolset with the given symbol added
   */
  public SymbolSet addSymbol(String symbol) {
    final List<String> copy = new ArrayList<>(symbols);
    // If the symbol is already present, the result is equal to this set, with the same symbols in
    // the same order.
    copy.add(symbol);
    return new SymbolSet(copy);
  }

  /**
   * Converts the given unicode codepoint to a mapped symbol and adds it to the SymbolSet. If the
   * given codepoint does not represent a defined unicode codepoint the result is undefined. Note
   * that if the codepoint that already exists in the SymbolSet it will be discarded to conserve the
   * integrity of RandomStringGenrator entropy normal form (i.e. no duplicates).
   *
   * @param codepoint the codepoint to generate a symbol for and add to this SymbolSet
   * @return a new SymbolSet with the calculated symbol added.
   */
  public SymbolSet addSymbol(int codepoint){
    return addSymbols(IntStream.of(codepoint));
  }

  /**
   * Converts the given unicode codepoints to a mapped symbols and adds all symbols to the
   * SymbolSet. If any codepoint in the parameter does not represent a defined unicode codepoint the
   * result is undefined. Note that a codepoint that already exists in the SymbolSet it will be
   * discarded to conserve the integrity of RandomStringGenrator entropy normal form (i.e. no
   * duplicates).
   *
   * @param codepoints the codepoint to generate a symbol for and add to this SymbolSet
   * @throws NullPointerException if codepoints just a null value
   * @return a new SymbolSet with the calculated symbols added.
   */
  public SymbolSet addSymbols(int[] codepoints){
    Objects.requireNonNull(codepoints);
    return addSymbols(Arrays.stream(codepoints));
  }

  /**
   * Converts the given unicode codepoints to a mapped symbols and adds all symbols to the
   * SymbolSet. If any codepoint in the parameter does not represent a defined unicode codepoint the
   * result is undefined. Note that a codepoint that already exists in the SymbolSet it will be
   * discarded to conserve the integrity of RandomStringGenrator entropy normal form (i.e. no
   * duplicates).
   *
   * @param codepoints the codepoint to generate a symbol for and add to this SymbolSet
   * @throws NullPointerException if codepoints just a null value
   * @return a new SymbolSet with the calculated symbols added.
   */
  public SymbolSet addSymbols(IntStream codepoints){
    Objects.requireNonNull(codepoints);
    final List<String> symbols = new ArrayList<>(this.symbols);
    symbols.addAll(
        codepoints.mapToObj(Character::toChars).map(String::new).collect(Collectors.toList()));
    return new SymbolSet(symbols);
  }

  /**
   * @return the number of symbols in this symbol set
   */
  public int symbolCount() {
    // This is the count after duplicates are removed. Every index from 0 to this value minus 1 is
    // valid for symbolAt.
    return symbols.size();
  }

  /**
   * @param position the position of the symbol to retrieve
   * @throws IndexOutOfBoundsException if the position is below 0 or greater than or equal to the
   * size of the SymbolSet
   * @return the symbol at the given position.
   */
  public String symbolAt(final int position) {
    // Positions follow insertion order, which is the order getStringAt relies on to map digits to
    // symbols.
    return symbols.get(position);
  }

  @Override
  public String toString() {
    // Symbols that themselves contain commas make this output ambiguous.
    return String.join(",", symbols);
  }

  /**
   * Two SymbolSets are equal if and only if they contain the same number of unique symbols in the
   * same order.
   *
   * @param o the other SymbolSet to compare with
   * @return true if and only if both SymbolSets contain the same symbols in the same order
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final SymbolSet symbolSet1 = (SymbolSet) o;
    // Equality depends on order, so {a,b} and {b,a} are different sets and different generator
    // keys.
    return symbols.equals(symbolSet1.symbols);
  }

  @Override
  public int hashCode() {
    // Based on the same list as equals, so equal sets hash alike when used as LinkedHashMap keys.
    return Objects.hash(symbols);
  }
}
