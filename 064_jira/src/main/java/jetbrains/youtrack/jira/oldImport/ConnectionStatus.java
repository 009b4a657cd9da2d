package jetbrains.youtrack.jira.oldImport;

/**
 * Where the connection to the Jira server stands (see JiraRestApi.getConnectionStatus).
 */
public enum ConnectionStatus {
  /** No connection was tried, or the settings are incomplete. */
  UNKNOWN,
  /** The connection test is running. */
  PENDING,
  /** The server answered and its projects are known. */
  OK,
  /** The connection test failed. */
  FAILED,
  /** The connection test was cancelled. */
  CANCELLED,
  /** The data of a previous import is being cleared. */
  CLEARING
}
