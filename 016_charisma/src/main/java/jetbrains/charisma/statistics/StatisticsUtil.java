package jetbrains.charisma.statistics;

/**
 * Names of the usage events the pages report (through their "yt-analytics" attributes, as
 * "feature:event").
 */
public class StatisticsUtil {
  private StatisticsUtil() {
  }

  /**
   * The event of a button of the issue toolbar, e.g. "toolbar:edit".
   */
  public static String getToolbarAction(String action) {
    return "toolbar:" + action;
  }
}
