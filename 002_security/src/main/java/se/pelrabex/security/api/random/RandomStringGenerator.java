package se.pelrabex.security.api.random;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A RandomStringgenerator builds up a list of alphabets and the number of characters to select
 * from this alphabet. The total number of permutations for a set of alphabets and the number of
 * characters to pick from each alphabet for a given alphabet is the product of the number of
 * characters in the alphabet to the power of the number characters to select
 * from the alphabet. A RandomStringGenerator always generates strings with
 * the given number of characters for each alphabet.
 */
public final class RandomStringGenerator {

  /**
   * A linked hash map of alphabets sets and the number of characters to include each set. The order
   * of the keys determines the order the characters of each alphabet set 
   * are used when a random string is generated.
   */
  private final LinkedHashMap<SymbolSet, Integer> constraintMap;

  /**
   * Creates a RandomStringGenerator with one alphabet set and the count of characters to
   * include from the alphabet.
   *
   * @param symbolSet the alphabet set, must no be null
   * @param symbolCount the number of characters to pick from the alphabet set
   * @throws NullPointerException if the alphabet set is null
   * @throws IllegalArgumentException if the count is less than zero
   * @return a RandomStringGenerator with the given alphabet set and character count
   */
  public static RandomStringGenerator createGenerator(final SymbolSet symbolSet,
      final int symbolCount) {
    // The count is checked before the set, so a negative count with a null set throws
    // IllegalArgumentException rather than NullPointerException.
    if (symbolCount < 0) {
      throw new IllegalArgumentException(
          "The character count for an alphabet must be greater than or equal to zero.");
    }

    Objects.requireNonNull(symbolSet);
    // A LinkedHashMap keeps insertion order, and that order fixes the order of the segments in
    // every generated string.
    final LinkedHashMap<SymbolSet, Integer> constraintMap = new LinkedHashMap<>();
    constraintMap.put(symbolSet, symbolCount);

    return new RandomStringGenerator(constraintMap);
  }

  /**
   * Constructor for a RandomStringGenerator based on the given constraint linked hash map
   * @param constraintMap a linked hash map mapping alphabet sets to a non-negative number of
   * characters to generate from each alphabet
   */
  private RandomStringGenerator(final LinkedHashMap<SymbolSet, Integer> constraintMap) {
    this.constraintMap = constraintMap;
  }

  /**
   * @return the number of bits needed to represent the number of possible permutations
   */
  public int fullKnowledgeEntropy() {
    // For example, 26 symbols picked twice gives 676 permutations, which needs 10 bits. A
    // generator whose counts are all zero has one permutation and returns 1.
    return permutations().bitLength();
  }

  /**
   * @return the number of possible permutations when asuming that you know the alphabet and the
   * number of characters to generate.
   */
  public BigInteger permutations() {
    BigInteger permutations = BigInteger.ONE;

    for (final Map.Entry<SymbolSet, Integer> entry : constraintMap.entrySet()) {
      final int symbolCount = entry.getKey().symbolCount();
      final int positionCount = entry.getValue();
      final BigInteger symbols = BigInteger.valueOf(symbolCount);
      // Multiplies size to the power of count for each set. For example, 10 digits times 3 and 26
      // letters times 2 gives 1000 * 676 = 676000. Because BigInteger's pow(0) is one, a zero
      // count leaves the product unchanged.
      permutations = permutations.multiply(symbols.pow(positionCount));
    }

    return permutations;
  }

  /**
   * Calculates the string at a given position based on the rules of the RandomStringGenerator. The
   * total number os permutations can be retrieved by calling the permutations method.
   *
   * @param position the position to get the string for
   * @return the string at the given position
   * @throws IndexOutOfBoundsException if the position is less than 0 or above or equal to the total
   * permutations returned by permutations()
   */
  public String getStringAt(BigInteger position) {
    // A null position throws NullPointerException here.
    if (position.compareTo(BigInteger.ZERO) < 0) {
      throw new IndexOutOfBoundsException(
          "The position must be greater than 0");
    }

    // This is recomputed on every call, including once per element of permutationStream.
    final BigInteger max = permutations();

    if (position.compareTo(max) >= 0) {
      throw new IndexOutOfBoundsException(
          "The position must be less than " + max);
    }

    final int[] symbolSetCount = new int[constraintMap.size()];

    final List<Map.Entry<SymbolSet, Integer>> symbolSets = new ArrayList<>(constraintMap.entrySet());

    int totalPickCount = 0;
    for (int i = 0; i < symbolSetCount.length; i++) {
      symbolSetCount[i] = symbolSets.get(i).getKey().symbolCount();
      totalPickCount += symbolSets.get(i).getValue();
    }

    // Decodes position as a mixed-radix number, starting from the last set and its last character,
    // which is the least significant digit. For example, with {a,b} times 1 followed by digits
    // times 2 (200 permutations), 157 gives 7, then 5, then 1 mod 2, which yields "b57".
    int symbolSetPos = symbolSetCount.length - 1;
    // A set with a count of zero gives no characters, so it is passed over, here and below.
    while (symbolSetPos > 0 && symbolSets.get(symbolSetPos).getValue() == 0) {
      symbolSetPos--;
    }
    int symbolPickCount = symbolSets.get(symbolSetPos).getValue();
    int symbolPickedCount = 0;
    int denominator = symbolSetCount[symbolSetPos];
    int totalPickedCount = 0;

    final StringBuilder result = new StringBuilder();

    while (position.compareTo(BigInteger.ZERO) > 0 || totalPickedCount < totalPickCount) {
      final BigInteger nextWordsPosition = position.mod(BigInteger.valueOf(denominator));
      final String nextWord = symbolSets.get(symbolSetPos).getKey()
          .symbolAt(nextWordsPosition.intValue());

      // Digits come out least significant first, so each one is prepended.
      result.insert(0, nextWord);
      position = position.divide(BigInteger.valueOf(denominator));
      symbolPickedCount++;
      totalPickedCount++;

      // The check on symbolSetPos keeps the index at the first set once it is reached.
      while (symbolPickedCount == symbolPickCount && symbolSetPos > 0) {
        symbolSetPos--;
        symbolPickCount = symbolSets.get(symbolSetPos).getValue();
        symbolPickedCount = 0;
        denominator = symbolSetCount[symbolSetPos];
      }
    }

    return result.toString();
  }

  /**
   * @return a non parallel stream of all possible permutations
   */
  public Stream<String> permutationStream() {
    // AtomicReference gives the anonymous iterator mutable state it can capture. No thread safety
    // is needed, because the stream is sequential.
    final AtomicReference<BigInteger> counter = new AtomicReference<>(BigInteger.ZERO);
    // This is captured once. It stays valid because constraintMap is never changed after
    // construction.
    final BigInteger max = permutations();

    return StreamSupport.stream(
        Spliterators.spliteratorUnknownSize(
            new Iterator<String>() {
              @Override
              public boolean hasNext() {
                return counter.get().compareTo(max) < 0;
              }

              @Override
              public String next() {
                // If this is called past the end without hasNext, getStringAt throws
                // IndexOutOfBoundsException.
                final String next = getStringAt(counter.get());
                counter.set(counter.get().add(BigInteger.ONE));
                return next;
              }
            }, Spliterator.DISTINCT | Spliterator.IMMUTABLE | Spliterator.NONNULL
                | Spliterator.ORDERED), false);
  }

  /**
   * Creates a new RandomStringGenerator adding the given symbolSet to the RandomStringGenerator
   * using symbolCount as constraint. If the RandomStringGenerator already contains symbolSet the
   * new constraint will replace the old one for the SymbolSet.
   *
   * @param symbolSet the symbolSet to add to the Generator
   * @param symbolCount the number of characters to produce from symbolSet
   * @throws NullPointerException if symbolSet is null
   * @throws IllegalArgumentException if symbolCount is less than 0
   * @return a new RandomStringGenerator containing all symbolSets and symbolCounts from this
   * instance and adding symbolSet and symbolCount.
   */
  public RandomStringGenerator addSymbolSet(final SymbolSet symbolSet, final int symbolCount) {
    if (symbolCount < 0) {
      throw new IllegalArgumentException(
          "The character count for an alphabet must be greater than or equal to zero.");
    }

    Objects.requireNonNull(symbolSet);
    // The map is copied, so this instance is unchanged. Replacing an existing key keeps that key's
    // original position in the order.
    final LinkedHashMap<SymbolSet, Integer> constraintMap
        = new LinkedHashMap<>(this.constraintMap);
    constraintMap.put(symbolSet, symbolCount);

    return new RandomStringGenerator(constraintMap);
  }

  /**
   * @return the number of symbolSets in the RandomStringGenerator
   */
  public int symbolSetCount() {
    return constraintMap.size();
  }

  /**
   * @param symbolSet the symbolSet to get count for
   * @return the symbol count for the symbolSet
   */
  public int symbolCount(final SymbolSet symbolSet) {
    // A null or unknown set returns 0 instead of throwing. Lookup uses SymbolSet.equals, so the
    // same symbols in a different order form a different key.
    if (symbolSet == null) {
      return 0;
    }

    final Integer count = constraintMap.get(symbolSet);

    if (count == null) {
      return 0;
    }

    return count;

  }

  public String generateRandomString(final String delimiter) {
    Objects.requireNonNull(delimiter);

    // A new SecureRandom is created for each string.
    final Random random = new SecureRandom();
    final List<String> symbolList = new ArrayList<>();

    constraintMap.forEach(
        (symbols, constraint) -> {
          final int firstPos = 0;
          final int lastPos = symbols.symbolCount();
          // The bound is exclusive, so indices fall in 0 to size - 1. Random.ints throws
          // IllegalArgumentException when the set has no symbols, because the origin must be below
          // the bound.
          final IntStream randomPositions = random.ints(constraint, firstPos, lastPos);
          final List<String> randomSymbols
              = randomPositions.mapToObj(symbols::symbolAt).collect(Collectors.toList());
          symbolList.addAll(randomSymbols);
        });

    // The delimiter goes between every symbol, not only between sets. An empty map yields "".
    return String.join(delimiter, symbolList);
  }

  /**
   * @return a random string without any delimiters between alphabets.
   */
  public String generateRandomString() {
    return generateRandomString("");
  }

  /**
   * Creates an array of random strings using the {@link #generateRandomString(String)} with the
   * given delimiter.
   *
   * @param stringCount the number of random string to generate
   * @param delimiter the delimiter to use
   *
   * @return a list of random strings generated using {@link #generateRandomString}
   */
  public List<String> generateRandomStrings(final int stringCount, final String delimiter) {
    final List<String> result = new ArrayList<>();

    // A zero or negative count returns an empty list.
    for (int i = 0; i < stringCount; ++i) {
      result.add(generateRandomString(delimiter));
    }

    return result;
  }
}
