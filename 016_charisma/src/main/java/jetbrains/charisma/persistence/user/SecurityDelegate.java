/*
 * Implements the Security interface by forwarding every call to one of two implementations fetched
 * from the service locator: the internal YouTrack security or the Ring-based hub security.
 * delegate() makes the choice anew on each call, so the same SecurityDelegate switches from the
 * internal to the hub implementation once hub initialization completes, with no state carried
 * between them. No method adds logic of its own; each returns whatever the chosen implementation
 * returns.
 */
package jetbrains.charisma.persistence.user;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.ring.RingSecurity;
import jetbrains.youtrack.core.security.DefaultPermissionScheme;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public class SecurityDelegate implements jetbrains.youtrack.core.security.Security {
  /**
   * Both implementations are looked up once, at construction, and kept for the object's lifetime.
   * Only the ring config bean is fetched again on every call.
   */
  private YouTrackSecurityImpl youtrackSecurity = (YouTrackSecurityImpl) ServiceLocator.getBean("youtrackSecurityInternal");
  private RingSecurity hubSecurity = (RingSecurity) ServiceLocator.getBean("ringSecurity");

  private jetbrains.youtrack.core.security.Security delegate() {
    // Until hub security reports its initialization complete, the internal implementation is used
    // whatever the config says. After that, the hub is chosen only when the ring config is
    // enabled. Example: initialization complete and config disabled gives youtrackSecurity.
    if (hubSecurity.isInitComplete()) {
      return ((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled() ? (Security) hubSecurity : youtrackSecurity;
    } else {
      return youtrackSecurity;
    }
  }

  @Override
  public void checkValid() {
    // Because delegate() is evaluated per call, checkValid and a later invalidate may reach
    // different implementations if hub initialization finishes between them.
    delegate().checkValid();
  }

  @Override
  public void invalidate() {
    delegate().invalidate();
  }

  @Override
  public void waitForPermissionCacheRecalculation() {
    delegate().waitForPermissionCacheRecalculation();
  }

  @Override
  public void createRoot(String login, String password, String fullname) {
    // The root account is created in whichever implementation is active at this moment.
    delegate().createRoot(login, password, fullname);
  }

  @Override
  public void initPermissionScheme(DefaultPermissionScheme permissionScheme) {
    delegate().initPermissionScheme(permissionScheme);
  }

  @Override
  public List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived) {
    // getProjects returns a List and getProjectsUnordered a Collection. Both take the same
    // arguments and reach the implementation selected at call time.
    return delegate().getProjects(user, permission, includeArchived);
  }

  @Override
  public Collection<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includeArchived) {
    return delegate().getProjectsUnordered(user, permission, includeArchived);
  }

  @Override
  public void banExtraUsers() {
    delegate().banExtraUsers();
  }

  @Override
  public Entity getGuest() {
    return delegate().getGuest();
  }

  @Override
  public boolean isGuest(Entity user) {
    return delegate().isGuest(user);
  }

  @Override
  public Entity getRoot() {
    return delegate().getRoot();
  }

  @Override
  public void restoreRoot(String login, String password) {
    delegate().restoreRoot(login, password);
  }

  @Override
  public boolean hasRole(Entity user, String roleName) {
    return delegate().hasRole(user, roleName);
  }

  @Override
  public boolean hasRole(Entity user, Entity project, String roleName) {
    return delegate().hasRole(user, project, roleName);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access, Entity prototype) {
    // The getPermittedProjectCustomFields overloads differ only in how the fields are narrowed: by
    // prototype, bundle id, bundle entity, or not at all. Each forwards its arguments unchanged.
    return delegate().getPermittedProjectCustomFields(user, access, prototype);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, EntityId bundleId, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFields(user, bundleId, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFields(user, bundle, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Entity bundle, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFieldPrototypes(user, bundle, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFields(user, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFieldPrototypes(user, access);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission) {
    return delegate().hasPermission(user, permission);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    return delegate().hasPermission(user, permission, project);
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    return delegate().getPermissionToProject(user);
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity user, boolean withImporting) {
    // withImporting is passed through untouched; its effect lies entirely in the chosen
    // implementation.
    return delegate().getPermissionToProjectInMemory(user, withImporting);
  }

  @Override
  public void addUserToUserGroup(Entity user, Entity userGroup) {
    delegate().addUserToUserGroup(user, userGroup);
  }

  @Override
  public void removeUserFromUserGroup(Entity user, Entity userGroup) {
    delegate().removeUserFromUserGroup(user, userGroup);
  }

  @Override
  public String getImplementationName(boolean localize) {
    // The returned name belongs to whichever implementation delegate() picks at call time, so it
    // can change after hub initialization completes.
    return delegate().getImplementationName(localize);
  }
}
