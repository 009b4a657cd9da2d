/*
 * Application phases from Spring startup to shutdown, compared by their declaration order, so the
 * order of the constants below matters.
 */
package jetbrains.youtrack.api.application;

public enum ApplicationState {
  SPRING_STARTING,
  SPRING_INITIALIZED,
  LOCALIZATION_SERVICE_INITIALIZED,
  USER_SERVICE_INITIALIZED,
  LICENSE_AND_LIABILITY_CHECKED,
  REFACTORINGS_STARTED,
  REFACTORINGS_FINISHED,
  UNIQUE_INDEXES_INITIALIZED,
  BACKUP_AND_TEXT_INDEX_INITIALIZED,
  SECURITY_INITIALIZED,
  PREFIX_TREES_INITIALIZED,
  HUB_INTEGRATION_STARTING,
  HUB_INTEGRATION_STARTED,
  APP_LIFECYCLE_START,
  RUNNING,
  SHUTTING_DOWN,
  APP_LIFECYCLE_STOP,
  SHUT_DOWN;

  /**
   * Compares ordinals, so SPRING_STARTING.isEarlierThan(RUNNING) is true because 0 < 14; moving a
   * constant changes every comparison that involves it.
   */
  public boolean isEarlierThan(ApplicationState that) {
    return this.ordinal() < that.ordinal();
  }

  public boolean isLaterThan(ApplicationState that) {
    return this.ordinal() > that.ordinal();
  }
}
