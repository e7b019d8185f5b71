/*
 * Checks RandomStringGenerator. Each string is built from symbol sets placed in order, each
 * repeated a given number of times. The strings are numbered as a mixed-radix index, and the tests
 * check that numbering, the permutation count, entropy, full enumeration, sets with a count of
 * zero, and random strings from presets.
 */
package se.pelrabex.security.api.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RandomStringGeneratorTest {

    private static final SymbolSet DIGITS = SymbolSet.createFromCodepoints(IntStream.rangeClosed('0', '9'));
    /**
     * The duplicate "a" is dropped, so the set has 2 symbols.
     */
    private static final SymbolSet AB = SymbolSet.createFromStrings("a", "b", "a");

    @Test
    void permutationsAreNumberedInMixedRadix() {
        // Two positions from 10 digits come first, then one position from a and b.
        RandomStringGenerator generator = RandomStringGenerator.createGenerator(DIGITS, 2).addSymbolSet(AB, 1);
        assertEquals(2, AB.symbolCount());
        // 10 × 10 × 2 = 200 strings.
        assertEquals(BigInteger.valueOf(200), generator.permutations());
        // log2 of 200 is about 7.64, and the expected entropy is 8.
        assertEquals(8, generator.fullKnowledgeEntropy());
        assertEquals("00a", generator.getStringAt(BigInteger.ZERO));
        assertEquals("00b", generator.getStringAt(BigInteger.ONE));
        // The last position changes fastest. Index 1 gives 00b, and index 2 carries over into the
        // second digit to give 01a. Index 199 = 99 × 2 + 1 gives digits 9 and 9, then b.
        assertEquals("01a", generator.getStringAt(BigInteger.TWO));
        assertEquals("99b", generator.getStringAt(BigInteger.valueOf(199)));
        assertThrows(IndexOutOfBoundsException.class, () -> generator.getStringAt(BigInteger.valueOf(200)));
        // Indexes below 0 or at or above the permutation count throw.
        assertThrows(IndexOutOfBoundsException.class, () -> generator.getStringAt(BigInteger.valueOf(-1)));

        List<String> all = generator.permutationStream().collect(Collectors.toList());
        assertEquals(200, all.size());
        // Enumeration yields each of the 200 strings exactly once.
        assertEquals(200, all.stream().distinct().count());
    }

    @Test
    void setsWithACountOfZeroGiveNoCharacters() {
        RandomStringGenerator generator = RandomStringGenerator.createGenerator(AB, 0).addSymbolSet(DIGITS, 2)
                .addSymbolSet(SymbolSet.createFromStrings("x", "y"), 0);
        // Sets with a count of zero add no positions and leave the count unchanged, so only 10 ×
        // 10 = 100 strings remain.
        assertEquals(BigInteger.valueOf(100), generator.permutations());
        // With only digits left, the index reads out as its own two decimal digits.
        assertEquals("57", generator.getStringAt(BigInteger.valueOf(57)));
        List<String> all = generator.permutationStream().collect(Collectors.toList());
        assertEquals(100, all.stream().filter(s -> s.matches("[0-9]{2}")).distinct().count());
        // When no set has a nonzero count, index 0 gives the empty string.
        assertEquals("", RandomStringGenerator.createGenerator(AB, 0).getStringAt(BigInteger.ZERO));
    }

    @Test
    void randomStringsFollowTheConstraints() {
        RandomStringGenerator generator = RandomStringGenerator.createGenerator(SymbolSetPresets.XKCDEnglishWordList(), 4);
        // The separator goes between words, so splitting on it gives back the 4 words.
        assertEquals(4, generator.generateRandomString(" ").split(" ").length);
        String challenge = RandomStringGenerator.createGenerator(SymbolSetPresets.simpleChallenge(), 6).generateRandomString();
        assertTrue(challenge.matches("[A-Z2-9]{6}"), challenge);
        assertEquals(3, generator.generateRandomStrings(3, "-").size());
        assertThrows(IllegalArgumentException.class, () -> RandomStringGenerator.createGenerator(DIGITS, -1));
        // A set that was never added has a count of 0.
        assertEquals(0, generator.symbolCount(DIGITS));
    }
}
