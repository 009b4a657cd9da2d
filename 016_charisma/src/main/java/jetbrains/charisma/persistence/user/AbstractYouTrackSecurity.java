/*
 * Answers which projects a user holds a given permission in, using the permission-to-project maps
 * from BaseSecurity. Archived projects are included only through the in-memory map. A permission
 * with no entry yields an empty list.
 */
package jetbrains.charisma.persistence.user;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Permission;

public abstract class AbstractYouTrackSecurity extends BaseSecurity {

  protected AbstractYouTrackSecurity() {
    super();
  }

  @Override
  public List<Entity> getProjects(Entity user, Permission permission, boolean includingArchived) {
    if (includingArchived) {
      // The archived-inclusive lookup goes through getPermissionToProjectInMemory with its flag
      // set to true, while the default lookup uses getPermissionToProject.
      final List<Entity> projects = getPermissionToProjectInMemory(user, true).get(permission);
      return projects == null ? Collections.<Entity>emptyList() : projects;
    }
    final List<Entity> projects = getPermissionToProject(user).get(permission);
    return projects == null ? Collections.<Entity>emptyList() : projects;
  }

  @Override
  public Set<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includingArchived) {
    // Copies the list into a new HashSet, so the caller gets a mutable set that loses the list
    // order.
    return new HashSet<Entity>(getProjects(user, permission, includingArchived));
  }
}
