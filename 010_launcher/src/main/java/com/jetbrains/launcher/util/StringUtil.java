/*
 * Static string helpers for the launcher: joining with a separator, whitespace-aware emptiness
 * checks, null defaults, line splitting, suffix trimming and capitalization. join builds its
 * result through append, and capitalizeAllWords walks the text with nextWord, where each Word's
 * end index becomes the next start. The only shared state is the precompiled line-break pattern.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Static;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringUtil  {
  @Static
  @NotNull
  private static final Pattern EOL_SPLIT_PATTERN = Pattern.compile(" *(\r|\n|\r\n)+ *");
  @NotNull
  public static String join(@NotNull final Collection<String> values, @NotNull final String separator) {
    StringBuilder sb = new StringBuilder();
    for (final String value : values) {
      append(sb, separator, value);
    }
    String str = sb.toString();
    return str;
  }

  /**
   * Accepts whatever Integer.parseInt accepts, such as "-5", but rejects surrounding spaces and
   * values outside the int range.
   */
  public static boolean isIntegerNumber(@NotNull final String str) {
    try {
      Integer.parseInt(str);
      return true;
    }
    catch (NumberFormatException numberFormatException) {
      return false;
    }
  }

  public static void append(final @NotNull StringBuilder sb, final @NotNull String separator, @NotNull final String str) {
    // The separator is added only once the builder holds text, so an empty first value drops one
    // separator: join of "" and "a" with "," gives "a".
    if (sb.length() > 0)
      sb.append(separator);
    sb.append(str);
  }

  @NotNull
  public static String[] toStringArray(@NotNull final List<String> list) {
    String[] res = list.toArray(new String[list.size()]);
    return res;
  }

  @Contract("null -> true")
  public static boolean isEmpty(@Nullable final String value) {
    // Whitespace-only text counts as empty, so "  " returns true.
    return value == null || value.trim().length() == 0;
  }

  @NotNull
  public static String notNullize(@Nullable final String value) {
    String s = notNullize(value, "");
    return s;
  }

  @NotNull
  public static String notNullize(@Nullable String value, @NotNull final String notNullValue) {
    String str = value == null ? notNullValue : value;
    return str;
  }

  @NotNull
  public static String notNullize(@Nullable String value1, @Nullable String value2, @NotNull final String notNullValue) {
    // Falls back in order: value1, then value2, then notNullValue.
    String str = (value1 == null) ? notNullize(value2, notNullValue) : value1;
    return str;
  }

  @NotNull
  public static List<String> splitByLines(@NotNull final String text) {
    String trimmed = text.trim();
    // Trimming first keeps leading or trailing line breaks from producing empty entries at either
    // end. The result is fixed-size, so callers cannot add to it.
    List list = (trimmed.length() == 0) ? Collections.<String>emptyList() : Arrays.<String>asList(EOL_SPLIT_PATTERN.split(trimmed));
    return list;
  }

  @NotNull
  public static String trimSuffix(@NotNull final String string, String suffix) {
    // Removes a single occurrence only: trimSuffix("a.txt.txt", ".txt") gives "a.txt".
    String s = string.endsWith(suffix) ? string.substring(0, string.length() - suffix.length()) : string;
    return s;
  }

  @NotNull
  public static String capitalize(@NotNull final String str) {
    String s = (str.length() == 0 || Character.isUpperCase(str.charAt(0))) ? str : Character.toUpperCase(str.charAt(0)) + str.substring(1);
    return s;
  }

  @NotNull
  public static String capitalizeAllWords(@NotNull String str) {
    StringBuilder sb = new StringBuilder();
    // The Word(0, 0) seed makes the first nextWord call start at index 0. Whitespace stays
    // attached to each word, so "ab cd" becomes "Ab Cd" with spacing kept.
    Word word = new Word(0, 0);
    while ((word = nextWord(str, word)) != null)
      sb.append(StringUtil.capitalize(str.substring(word.getStartIndex(), word.getEndIndex())));
    str = sb.toString();
    return str;
  }

  // Returns the word after previousWord together with its trailing whitespace, or null at the end of str.
  @Nullable
  private static Word nextWord(@NotNull final String str, @NotNull final Word previousWord) {
    int startInd = previousWord.getEndIndex();
    int endInd = startInd;
    int len = str.length();
    while (endInd < len && !Character.isWhitespace(str.charAt(endInd)))
      ++endInd;
    while (endInd < len && Character.isWhitespace(str.charAt(endInd)))
      ++endInd;
    // Returns null only when neither loop advanced, which happens once startInd has reached the
    // end of str.
    return (endInd == startInd) ? null : new Word(startInd, endInd);
  }

  private static class Word {
    private final int myStartIndex;

    private final int myEndIndex;

    private Word(final int startIndex, final int endIndex) {
      myStartIndex = startIndex;
      myEndIndex = endIndex;
    }

    private int getStartIndex() {
      return myStartIndex;
    }

    private int getEndIndex() {
      return myEndIndex;
    }
  }
}
