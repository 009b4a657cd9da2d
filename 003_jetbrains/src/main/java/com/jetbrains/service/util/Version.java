package com.jetbrains.service.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dotted version such as "2018.2.1234", "52.0" or "1.0-SNAPSHOT". Only the leading
 * dot-separated numbers count: they are compared one by one, a missing number counting as 0, so
 * "2017.3" equals "2017.3.0". Text after them (e.g. "-SNAPSHOT") is kept for toString only, so
 * "1.0-SNAPSHOT" equals "1.0.0" and a product built from a snapshot compares by its numbers.
 */
public class Version implements Comparable<Version> {
  @NotNull
  private final String myText;
  @NotNull
  private final List<Integer> myNumbers;

  private Version(@NotNull String text, @NotNull List<Integer> numbers) {
    myText = text;
    myNumbers = Collections.unmodifiableList(numbers);
  }

  /**
   * Returns null for null. Throws IllegalArgumentException when the text does not start with a
   * number.
   */
  @Nullable
  public static Version parseVersion(@Nullable String version) {
    if (version == null) {
      return null;
    }
    String text = version.trim();
    List<Integer> numbers = new ArrayList<Integer>();
    int pos = 0;
    while (true) {
      int start = pos;
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
        pos++;
      }
      if (pos == start) {
        // "1." or "1.x": the numbers end before the dot.
        break;
      }
      try {
        numbers.add(Integer.parseInt(text.substring(start, pos)));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Version number is too big: " + version, e);
      }
      if (pos < text.length() && text.charAt(pos) == '.') {
        pos++;
      } else {
        break;
      }
    }
    if (numbers.isEmpty()) {
      throw new IllegalArgumentException("Invalid version: " + version);
    }
    return new Version(text, numbers);
  }

  public boolean isLesser(@NotNull Version other) {
    return compareTo(other) < 0;
  }

  public boolean isGreater(@NotNull Version other) {
    return compareTo(other) > 0;
  }

  /**
   * The first two numbers only, e.g. 2017.2 for "2017.2.1234"; "7" gives 7.0.
   */
  @NotNull
  public Version toMajorMinorVersion() {
    int major = myNumbers.get(0);
    int minor = myNumbers.size() > 1 ? myNumbers.get(1) : 0;
    return parseVersion(major + "." + minor);
  }

  @Override
  public int compareTo(@NotNull Version other) {
    int size = Math.max(myNumbers.size(), other.myNumbers.size());
    for (int i = 0; i < size; i++) {
      int result = Integer.compare(getNumber(i), other.getNumber(i));
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  private int getNumber(int index) {
    return index < myNumbers.size() ? myNumbers.get(index) : 0;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof Version && compareTo((Version) o) == 0;
  }

  @Override
  public int hashCode() {
    // Trailing zeros are left out, as they are in equals.
    int last = myNumbers.size();
    while (last > 0 && myNumbers.get(last - 1) == 0) {
      last--;
    }
    return myNumbers.subList(0, last).hashCode();
  }

  /**
   * The text the version was parsed from.
   */
  @Override
  public String toString() {
    return myText;
  }
}
