/*
 * Operations an import front end polls or triggers: connection state, messages, projects, admin
 * permission, import start/stop.
 */
package jetbrains.youtrack.jira.oldImport;

public interface JiraApi {

	ConnectionStatus getConnectionStatus();

	String getConnectionMessage();

	void cancelConnection();

	String getProgressMessage();

	Iterable<ProjectInfo> getProjects();

	boolean hasAdminPermission();

	void startImport();

	void stopImport();
}
