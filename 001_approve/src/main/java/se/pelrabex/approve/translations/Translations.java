/*
 * Builds a JSON string of UI translations from the bundled /translations.json resource, making
 * sure each key has a value for every requested language. Each top-level entry maps locale codes
 * to text; any requested locale missing from an entry is filled with that entry's en_GB text, then
 * the whole tree is serialized.
 */
package se.pelrabex.approve.translations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Set;

import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLocale;

public class Translations {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static String getTranslationsJSON(Set<RestLanguage> languages) {
        try {
            JsonNode translations = readDefaultTranslations();
            //fill in missing translations for all given languages
            translations.fields().forEachRemaining(t -> {
                var entryValue = t.getValue();
                if (entryValue != null) {
                    // The cast assumes every entry value is a JSON object keyed by locale code.
                    ObjectNode entryValueObject = (ObjectNode) entryValue;
                    languages.forEach(restLanguage -> {
                        if (!entryValueObject.has(restLanguage.getLocale().getCombinedISOCode())) {
                            //note: we are assuming that eng is in default translations.json
                            entryValueObject.put(restLanguage.getLocale().getCombinedISOCode(), entryValueObject.get(RestLocale.en_GB.getCombinedISOCode()).asText());
                        }
                    });
                }
            });
            return OBJECT_MAPPER.writeValueAsString(translations);
        } catch (IOException e) {
            // Any read or serialization failure surfaces as an unchecked exception.
            throw new RuntimeException("Failed to read default translations.");
        }
    }

    private static JsonNode readDefaultTranslations() throws IOException {
        // The try-with-resources closes the resource stream once parsing finishes.
        try (final var inputStream = Translations.class.getResourceAsStream("/translations.json")) {
            return OBJECT_MAPPER.readTree(inputStream);
        }
    }
}
