/*
 * Declares the security service contract. It covers cache calls (invalidate, checkValid,
 * waitForPermissionCacheRecalculation), setup of a default permission scheme and root account, and
 * queries that relate a user profile to projects, permissions, roles and custom fields, all
 * expressed with Xodus entities and the Permission enum. Several queries come as overloads that
 * differ only in whether a project is given, whether it is passed as an Entity or an EntityId, or
 * in parameter order. The nested CustomFieldsAccess enum bundles three flags that are passed to
 * the custom-field queries.
 */
package jetbrains.youtrack.core.security;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

public interface Security {
  void invalidate();

  void checkValid();

  void waitForPermissionCacheRecalculation();

  void initPermissionScheme(DefaultPermissionScheme scheme);

  void createRoot(String login, String fullName, String rawPassword);

  List<Entity> getProjects(Entity userProfile, Permission permission, boolean trackDependency);

  Collection<Entity> getProjectsUnordered(Entity userProfile, final Permission permission, boolean inMemory);

  boolean hasPermission(Entity userProfile, Permission permission);

  boolean hasPermission(Entity userProfile, Permission permission, Entity project);

  Iterable<Entity> getPermittedProjectCustomFields(Entity userProfile, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity userProfile, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFields(Entity userProfile, EntityId project, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFields(Entity userProfile, Entity project, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity userProfile, Entity project, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFields(Entity userProfile, CustomFieldsAccess access, Entity project);

  boolean hasRole(Entity userProfile, String roleKey);

  boolean hasRole(Entity userProfile, Entity project, String roleKey);

  void restoreRoot(String newRootPassword, String newGuestPassword);

  Entity getRoot();

  Entity getGuest();

  boolean isGuest(Entity userProfile);

  void banExtraUsers();

  String getImplementationName(boolean inMemory);

  Map<Permission, List<Entity>> getPermissionToProject(Entity projectToCheckPermission);

  Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity projectToCheckPermission, boolean immutable);

  void addUserToUserGroup(Entity userProfile, Entity userGroup);

  void removeUserFromUserGroup(Entity userProfile, Entity userGroup);

  /**
   * Six of the eight possible flag combinations are defined. No constant is both sorted and with
   * removed, so sorted access that includes removed fields has no value.
   */
  enum CustomFieldsAccess {
    SORTED_WRITE(true, false, false),
    UNSORTED_WRITE(false, false, false),
    SORTED_READ(true, true, false),
    UNSORTED_READ(false, true, false),
    UNSORTED_WRITE_WITH_REMOVED(false, false, true),
    UNSORTED_READ_WITH_REMOVED(false, true, true);

    /**
     * Set per constant. UNSORTED_READ_WITH_REMOVED, for instance, has sorted false, read true and
     * removed true. A false read flag marks the write variants.
     */
    public final boolean sorted;
    public final boolean read;
    public final boolean removed;

    CustomFieldsAccess(boolean sorted, boolean read, boolean removed) {
      this.sorted = sorted;
      this.read = read;
      this.removed = removed;
    }
  }
}
