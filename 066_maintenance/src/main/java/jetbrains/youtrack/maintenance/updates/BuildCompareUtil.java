package jetbrains.youtrack.maintenance.updates;

/**
 * Compares build numbers such as "12345" or "2017.3.12345": part by part, numerically where both
 * parts are numbers, a missing part counting as 0.
 */
public class BuildCompareUtil {
  private BuildCompareUtil() {
  }

  /**
   * Whether the offered build is newer than the running one.
   */
  public static boolean isNewer(Build build, String oldBuild) {
    return build != null && build.getNumber() != null && oldBuild != null && compare(build.getNumber(), oldBuild) > 0;
  }

  public static int compare(String left, String right) {
    String[] l = left.trim().split("\\.");
    String[] r = right.trim().split("\\.");
    for (int i = 0; i < Math.max(l.length, r.length); i++) {
      String a = (i < l.length ? l[i] : "0");
      String b = (i < r.length ? r[i] : "0");
      int result;
      if (isNumber(a) && isNumber(b)) {
        result = Long.valueOf(a).compareTo(Long.valueOf(b));
      } else {
        result = a.compareTo(b);
      }
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  private static boolean isNumber(String s) {
    if (s.length() == 0 || s.length() > 18) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!(Character.isDigit(s.charAt(i)))) {
        return false;
      }
    }
    return true;
  }
}
