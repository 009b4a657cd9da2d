package jetbrains.jetpass.pojo.api.authority.profile;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Rules for user logins. A valid login is non-empty and holds no whitespace, no control
 * characters and none of the characters that break URLs, queries and lists: / \ ? # % " ' < > ,
 */
public final class LoginUtils {
  private static final String FORBIDDEN = "/\\?#%\"'<>,";
  private static final AtomicLong GENERATED = new AtomicLong(System.currentTimeMillis());

  private LoginUtils() {
  }

  public static boolean isValidLogin(String login) {
    if (login == null || login.isEmpty()) return false;
    for (int i = 0; i < login.length(); i++) {
      if (!isAllowed(login.charAt(i))) return false;
    }
    return true;
  }

  /**
   * Turns any text into a valid login: trims it and replaces every run of forbidden characters
   * (whitespace included) with one underscore. Null or blank input gives null.
   */
  public static String fix(String login) {
    if (login == null) return null;
    String trimmed = login.trim();
    if (trimmed.isEmpty()) return null;
    StringBuilder result = new StringBuilder(trimmed.length());
    boolean replacing = false;
    for (int i = 0; i < trimmed.length(); i++) {
      char c = trimmed.charAt(i);
      if (isAllowed(c)) {
        result.append(c);
        replacing = false;
      } else if (!replacing) {
        result.append('_');
        replacing = true;
      }
    }
    return result.toString();
  }

  /**
   * The index-th variant of a login, for finding a free one: login1, login2, ...
   */
  public static String increment(String login, int index) {
    return login + index;
  }

  /**
   * A new login derived from the given one, to move its holder out of the way of someone who
   * takes the login. Each call gives a different result.
   */
  public static String generate(String login) {
    String base = fix(login);
    return (base == null ? "user" : base) + "_" + Long.toString(GENERATED.incrementAndGet(), 36);
  }

  private static boolean isAllowed(char c) {
    return !Character.isWhitespace(c) && !Character.isISOControl(c) && FORBIDDEN.indexOf(c) < 0;
  }
}
