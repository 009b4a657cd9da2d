package jetbrains.youtrack.jira.oldImport;

/**
 * A Jira project as the connection test lists it: key, name and the importing user's permissions
 * in it.
 */
public class ProjectInfo {
  private final String key;
  private final String name;
  private final Iterable<ProjectPermissionInfo> permissions;

  public ProjectInfo(String key, String name, Iterable<ProjectPermissionInfo> permissions) {
    this.key = key;
    this.name = name;
    this.permissions = permissions;
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public Iterable<ProjectPermissionInfo> getPermissions() {
    return permissions;
  }
}
