/*
 * Permission entry pairing a ProjectTeam with a permission string, with an id from IdItemImpl.
 * Both values are stored as given, and the string is not checked against any set of allowed
 * values.
 */
package jetbrains.jetpass.pojo.api.dashboard;

import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.dashboard.ProjectTeamDashboardPermission;
import jetbrains.jetpass.pojo.api.IdItemImpl;

public class ProjectTeamDashboardPermissionImpl extends IdItemImpl implements ProjectTeamDashboardPermission {
  private String permission;
  private ProjectTeam projectTeam;

  public String getPermission() {
    return permission;
  }

  public void setPermission(String permission) {
    this.permission = permission;
  }

  public ProjectTeam getProjectTeam() {
    return projectTeam;
  }

  public void setProjectTeam(ProjectTeam projectTeam) {
    this.projectTeam = projectTeam;
  }
}
