/*
 * Read view of a project with its key, description, creation time and icon data, and the resources
 * and project roles it holds. Project roles come as a direct list and a transitive one. It also
 * gives the owner, the team, a dashboard string, and flags for archived, favorite, global and
 * default icon.
 */
package jetbrains.jetpass.api.security;

import java.util.Calendar;
import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;

public interface Project extends NamedItem {

    Boolean isArchived();

    String getKey();

    String getDescription();

    Calendar getCreationTime();

    String getIconUrl();

    Boolean isDefaultIcon();

    String getIcon();

    Iterable<? extends Resource> getResources();

    Iterable<? extends ProjectRole> getProjectRoles();

    Iterable<? extends ProjectRole> getTransitiveProjectRoles();

    User getOwner();

    ProjectTeam getTeam();

    Boolean isMyFavorite();

    Boolean isGlobal();

    String getDashboard();
}
