/*
 * Builds short random passwords from an alphabet that leaves out look-alike characters. A static
 * initializer fills allowedChars once from digits, uppercase and lowercase letters, skipping each
 * character listed in tabooChars, and generate then draws every password character from that
 * array.
 */
package jetbrains.youtrack.core.user;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {

  private static final String tabooChars = "O0I1l";
  private static final char[] allowedChars;

  static { // calculate allowed chars
    StringBuilder fieldBuilder = new StringBuilder();

    for (char d = "0".charAt(0); d <= "9".charAt(0); ++d) {
      if (!isTaboo(d)) {
        fieldBuilder.append(d);
      }
    }
    for (char d = "A".charAt(0); d <= "Z".charAt(0); ++d) {
      if (!isTaboo(d)) {
        fieldBuilder.append(d);
      }
    }
    for (char d = "a".charAt(0); d <= "z".charAt(0); ++d) {
      if (!isTaboo(d)) {
        fieldBuilder.append(d);
      }
    }
    // Digits 2-9, 24 uppercase and 25 lowercase letters remain, so the array holds 57 characters
    // in that order.
    allowedChars = fieldBuilder.toString().toCharArray();
  }

  public static String generate() {
    StringBuilder builder = new StringBuilder();
    Random r = new SecureRandom();
    // Eight characters, each picked uniformly by SecureRandom from the 57 allowed ones.
    for (int i = 0; i < 8; i++) {
      final int index = r.nextInt(allowedChars.length);
      builder.append(allowedChars[index]);
    }
    return builder.toString();
  }

  private static boolean isTaboo(char c) {
    boolean tabooChar = false;
    for (char t : tabooChars.toCharArray()) {
      if (t == c) {
        tabooChar = true;
        break;
      }
    }
    return tabooChar;
  }
}
