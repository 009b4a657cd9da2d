package com.jetbrains.launcher.util;

import org.jetbrains.annotations.NotNull;

public class NameUtil {
  @NotNull
  public static String fixWinServiceName(@NotNull String winServiceName) {
    String _result = fixName(winServiceName, '_');
    return _result;
  }

  @NotNull
  public static String fixMacDaemonLabel(@NotNull String macDaemonLabel) {
    String _result = fixName(macDaemonLabel, '.');
    return _result;
  }

  /**
   * Replaces every character that is not an ASCII letter or digit with the given replacement,
   * and prefixes the result with the replacement when it starts with a digit.
   */
  @NotNull
  private static String fixName(@NotNull String name, char replacementChar) {
    char[] chars = name.toCharArray();
    // Starts at -1 because the condition pre-increments before each read.
    for (int i = -1; ++i < chars.length;) {
      char c = chars[i];
      // Only ASCII letters and digits survive. Accented and other non-Latin letters are replaced
      // too.
      if (!isDigit(c) && !isLowerCaseLetter(c) && !isUpperCaseLetter(c)) {
        chars[i] = replacementChar;
      }
    }
    // A leading digit gets one replacement prepended, so "1svc" becomes "_1svc". Empty input stays
    // empty.
    if (chars.length > 0 && isDigit(chars[0])) {
      String _result = replacementChar + String.valueOf(chars);
      return _result;
    }
    String _result = String.valueOf(chars);
    return _result;
  }

  private static boolean isDigit(char c) {
    return '0' <= c && c <= '9';
  }

  private static boolean isLowerCaseLetter(char c) {
    return 'a' <= c && c <= 'z';
  }

  private static boolean isUpperCaseLetter(char c) {
    return 'A' <= c && c <= 'Z';
  }
}
