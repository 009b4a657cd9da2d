package jetbrains.youtrack.jira.oldImport;

/**
 * One Jira permission of the importing user in a project, and whether it is granted.
 */
public class ProjectPermissionInfo {
  private final String permission;
  private final Boolean granted;

  public ProjectPermissionInfo(String permission, Boolean granted) {
    this.permission = permission;
    this.granted = granted;
  }

  public String getPermission() {
    return permission;
  }

  public boolean isGranted() {
    return Boolean.TRUE.equals(granted);
  }
}
