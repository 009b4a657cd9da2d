package jetbrains.charisma.statistics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.statistics.StatisticsService;

import webr.framework.controller.BaseApplication;

/**
 * Names of the usage events the pages report (through their "yt-analytics" attributes, as
 * "feature:event"), and the usage counts the server side takes itself.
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

  /**
   * Counts, for the current user, that an issue was assigned in the given way; fsi tells whether
   * it was done on the full-screen issue page. The statistics service skips the count when
   * collection is off or there is no user. The counters are per user and feature, so the issue
   * itself is not part of the count.
   */
  public static void trackAssignAction(Entity issue, AssignType type, boolean fsi) {
    ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(type.getFeature(fsi));
  }

  /**
   * Whether the current request belongs to the full-screen issue page (the "Issue" page action),
   * either opening it or carrying one of its events.
   */
  public static boolean isFSI() {
    return "Issue".equals(BaseApplication.getCurrentActionName());
  }
}
