/*
 * Quotes CSV values for the statistics exports.
 */
package jetbrains.charisma.maintenance;

import java.io.PrintWriter;

public class StatisticsExportUtil {
  /**
   * Doubles any double quotes and wraps the value in quotes, so a"b becomes "a""b". A null or
   * empty value becomes "".
   */
  public static PrintWriter appendQuoted(PrintWriter writer, String value) {
    writer.append('"');
    writer.append(quote(value));
    return writer.append('"');
  }

  private static String quote(String value) {
    if (isEmpty(value)) {
      return "";
    }
    String result = value;
    if (result.indexOf('"') >= 0) {
      result = result.replaceAll("\"", "\"\"");
    }
    // CRLF becomes LF so that embedded line breaks differ from the CRLF row separator.
    result = result.replaceAll("\r\n", "\n");
    return result;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
