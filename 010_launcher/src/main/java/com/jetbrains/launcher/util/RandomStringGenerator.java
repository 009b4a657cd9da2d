/*
 * Builds random strings of a requested length, each character drawn uniformly from the 62 ASCII
 * letters and digits by one clock-seeded Random.
 */
package com.jetbrains.launcher.util;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class RandomStringGenerator {
  @NotNull
  private final Random myRandom;

  public RandomStringGenerator() {
    // Generators created within the same millisecond get the same seed and so produce identical
    // strings.
    myRandom = new Random(System.currentTimeMillis());
  }

  @NotNull
  public String next(int length) {
    // A length of zero yields an empty string, and a negative length throws
    // NegativeArraySizeException.
    char[] symbols = new char[length];
    for (int i = 0; i < symbols.length; i++) {
      symbols[i] = nextSymbol();
    }
    return new String(symbols);
  }

  private char nextSymbol() {
    int lowerCount = 'z' - 'a' + 1;
    int upperCount = 'Z' - 'A' + 1;
    int digitCount = '9' - '0' + 1;

    // Index 0–25 maps to lowercase, 26–51 to uppercase and 52–61 to digits; for example, 40
    // becomes 'A' + 14, which is 'O'.
    int index = myRandom.nextInt(lowerCount + upperCount + digitCount);
    if (index < lowerCount) {
      return (char)('a' + index);
    }
    index -= lowerCount;
    if (index < upperCount) {
      return (char)('A' + index);
    }
    index -= upperCount;
    return (char)('0' + index);
  }
}
