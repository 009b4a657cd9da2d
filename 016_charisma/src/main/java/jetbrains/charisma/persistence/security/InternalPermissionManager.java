/*
 * Declares the operations for granting and revoking permission sets on users and groups within a
 * named region and a set of projects, and for limiting work to a set of projects.
 */
package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Permission;

public interface InternalPermissionManager {
  void grantPermissionsToUser(String region, Entity principalDeprecated, Iterable<Permission> permission, Iterable<Entity> projectsDeprecated);

  void revokePermissionsFromUser(String region, Entity principalDeprecated, Iterable<Permission> permission, Iterable<Entity> projectsDeprecated);

  void grantPermissionsToGroup(String region, Entity principalDeprecated, Iterable<Permission> permission, Iterable<Entity> projectsDeprecated);

  void restrictTo(Iterable<Entity> projectsDeprecated);
}
