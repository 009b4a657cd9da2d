package jetbrains.charisma.maintenance;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Sizes and rates as the maintenance pages and messages show them.
 */
public class MaintenanceUtil {
  private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

  private MaintenanceUtil() {
  }

  private static String format(double value) {
    return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
  }

  /**
   * A number of bytes in the biggest unit that keeps it at least 1, e.g. "1.5 MB".
   */
  public static String formatBytes(long bytes) {
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return format(value) + " " + UNITS[unit];
  }

  public static String formatMemorySize(long bytes) {
    return formatBytes(bytes);
  }

  public static String formatDiskSpace(long bytes) {
    return formatBytes(bytes);
  }

  /**
   * The size of a file, or "" when it is not known.
   */
  public static String formatFileSize(Long bytes) {
    return bytes == null ? "" : formatBytes(bytes);
  }

  /**
   * A rate or mean with at most two decimals, e.g. "3.14".
   */
  public static String formatFraction(double value) {
    return format(value);
  }

  /**
   * A fraction (0..1) as percents, e.g. 0.935 as "93.5%".
   */
  public static String formatFractionInPercents(double value) {
    return format(value * 100) + "%";
  }
}
