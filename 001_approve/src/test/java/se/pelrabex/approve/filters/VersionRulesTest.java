/*
 * Checks version parsing and range rules without any server: VersionRange built from bounds and
 * from the compatibility file, and SemanticVersion built from strings.
 */
package se.pelrabex.approve.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.pelrabex.approve.api.VersionApi.SemanticVersion;
import se.pelrabex.approve.filters.MTServerVersionCheckFilter.VersionRange;

class VersionRulesTest {

    @Test
    void boundsCompareOnlyTheirOwnParts() {
        // The lower bound "8.4" compares only major and minor, and the upper bound "9" only major.
        // So 8.4.0 and 9.9.9 pass, while 8.3.9 and 10.0.0 fail.
        VersionRange range = VersionRange.fromVersions("8.4", "9");
        assertTrue(range.isCompatible(8, 4, 0));
        assertTrue(range.isCompatible(8, 4, 7));
        assertTrue(range.isCompatible(9, 9, 9));
        assertFalse(range.isCompatible(8, 3, 9));
        assertFalse(range.isCompatible(10, 0, 0));
        assertEquals("[8.4-9]", range.getCompatibleRangeDescription());
        // The compatibility file yields the same range as the explicit bounds.
        assertEquals("[8.4-9]", VersionRange.fromCompatibilityFile().getCompatibleRangeDescription());
        assertThrows(NumberFormatException.class, () -> VersionRange.fromVersions("8.x", "9"));
    }

    @Test
    void semanticVersionsParseWithDefaults() {
        // The part after the hyphen is ignored, and a missing minor or patch becomes 0. A fourth
        // part or null gives IllegalArgumentException, and a non-numeric part gives its subclass
        // NumberFormatException.
        SemanticVersion full = new SemanticVersion("1.4.2-SNAPSHOT");
        assertEquals(1, full.getMajor());
        assertEquals(4, full.getMinor());
        assertEquals(2, full.getPatch());
        assertEquals(0, new SemanticVersion("2.1").getPatch());
        assertEquals(0, new SemanticVersion("3").getMinor());
        assertThrows(IllegalArgumentException.class, () -> new SemanticVersion("1.2.3.4"));
        assertThrows(NumberFormatException.class, () -> new SemanticVersion("one"));
        assertThrows(IllegalArgumentException.class, () -> new SemanticVersion(null));
    }
}
