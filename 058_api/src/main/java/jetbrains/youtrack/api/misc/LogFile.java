package jetbrains.youtrack.api.misc;

/**
 * List logs files to save user history of some long action or complex data change
 */
public enum LogFile {
  /**
   * Add a constant here for each long action that needs its own history log.
   */
  IMPORT
}
