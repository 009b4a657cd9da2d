/*
 * A dashboard permission that is granted to a particular project team.
 */
package jetbrains.jetpass.api.dashboard;

import jetbrains.jetpass.api.authority.ProjectTeam;

public interface ProjectTeamDashboardPermission extends DashboardPermission {

    ProjectTeam getProjectTeam();
}
