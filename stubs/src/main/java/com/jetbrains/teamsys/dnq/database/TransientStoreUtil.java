// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

/** Switches of the transient stores of the application. */
public class TransientStoreUtil {
  private static volatile boolean postponeUniqueIndexes = false;

  private TransientStoreUtil() {
  }

  /** While set, flushes don't check the unique indexes (they are checked again by DnqUtils.initUniqueProperties()). */
  public static void setPostponeUniqueIndexes(boolean postpone) {
    postponeUniqueIndexes = postpone;
  }

  public static boolean isPostponeUniqueIndexes() {
    return postponeUniqueIndexes;
  }
}
