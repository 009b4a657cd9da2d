/*
 * Answers permission and role questions for users, mostly by handing them to one lazily built
 * UserPermissionsCache that is shared by every caller of this instance. Each method that reads the
 * cache first calls checkCacheCreated, while invalidate and checkValid reach the cache only once
 * it exists. getPermissionToProjectInMemory skips the cache and walks the user's roles directly,
 * producing a sorted, duplicate-free project list for each permission. The project-scoped
 * permission check uses binary search over such a list and lets system users through
 * unconditionally.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public class YouTrackSecurityImpl extends AbstractYouTrackSecurity {
  /**
   * Volatile so that, once the reference is set, other threads see the fully recalculated cache
   * through the unsynchronized null check in checkCacheCreated.
   */
  protected volatile UserPermissionsCache userPermissionsCache;

  /**
   * Double-checked locking: the fast path skips the lock once the cache exists, and the second
   * check inside the lock keeps concurrent first callers from building it twice.
   */
  public void checkCacheCreated() {
    if (userPermissionsCache == null) {
      synchronized (this) {
        if (userPermissionsCache == null) {
          UserPermissionsCache cache = new UserPermissionsCache();
          // Recalculated before it is assigned to the field, so no reader can pick up a cache that
          // is still empty.
          cache.recalculate();
          userPermissionsCache = cache;
        }
      }
    }
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    checkCacheCreated();
    return userPermissionsCache.getPermissionToProject(user);
  }

  /**
   * Builds the map from the user's roles without the cache; each role's permissions are paired
   * with that role's projects, and the per-permission sets are then turned into sorted lists.
   */
  @Override
  public Map<Permission, List<Entity>> getPermissionToProjectInMemory(final Entity user, final boolean withImporting) {
    Map<Permission, Set<Entity>> permissionToProjects = new HashMap<Permission, Set<Entity>>();
    Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserRolesInMemory(user)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity ur) {
        for (Permission perm : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions")))) {
          // A set per permission merges projects granted by several roles, so two roles that both
          // grant the permission in one project list that project once.
          Set<Entity> projects = permissionToProjects.get(perm);
          if (projects == null) {
            projects = new HashSet<Entity>();
            permissionToProjects.put(perm, projects);
          }
          Iterable<Entity> projectsList;
          // A user role with no linked projects counts as covering every project, so all Project
          // entities are taken.
          if (Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(ur, "projects"))).isEmpty()) {
            projectsList = QueryOperations.queryGetAll("Project");
          } else {
            projectsList = AssociationSemantics.getToMany(ur, "projects");
          }
          // Without importing, projects whose needsToContinueImport or archived flag is TRUE are
          // dropped; a project with neither flag set passes both negated tests.
          if (!(withImporting)) {
            projectsList = QueryOperations.query(projectsList, "Project", new And(new UnaryNot(new PropertyEqual("needsToContinueImport", Boolean.TRUE)), new UnaryNot(new PropertyEqual("archived", Boolean.TRUE))));
          }
          for (Entity p : Sequence.fromIterable(projectsList)) {
            // Projects already removed in the current transaction are skipped even if a role still
            // links them.
            if (!(EntityOperations.isRemoved(p))) {
              projects.add(p);
            }
          }
        }
      }
    });
    Map<Permission, List<Entity>> result = new HashMap<Permission, List<Entity>>();
    for (Map.Entry<Permission, Set<Entity>> perm : permissionToProjects.entrySet()) {
      ArrayList value = new ArrayList(perm.getValue());
      // Sorting by ProjectImpl.COMPARATOR gives a stable order that the binary search in
      // hasPermission can rely on.
      Collections.sort(value, ProjectImpl.COMPARATOR);
      result.put(perm.getKey(), value);
    }
    return result;
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission) {
    checkCacheCreated();
    return userPermissionsCache.hasPermission(user, permission);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    // System users pass every project check without any lookup.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isSystem(user)) {
      return true;
    }
    List<Entity> projects = getProjects(user, permission, false);
    // A null list means no project grants the permission, giving false; otherwise the binary
    // search assumes the list is ordered by ProjectImpl.COMPARATOR and treats a non-negative index
    // as a match.
    return (projects == null ? false : Collections.binarySearch(projects, project, ProjectImpl.COMPARATOR) >= 0);
  }


  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFieldPrototypes(user, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, EntityId bundleId,
                                                          Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, bundleId, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle,
                                                          Security.CustomFieldsAccess access) {
    // Reduces to the bundle-id overload, so bundle must be non-null.
    return getPermittedProjectCustomFields(user, bundle.getId(), access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(final Entity user, final Security.CustomFieldsAccess access,
                                                          final Entity prototype) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, access, prototype);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(final Entity user, Entity bundle,
                                                                   Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFieldPrototypes(user, bundle, access);
  }


  @Override
  public boolean hasRole(final Entity user, final String roleName) {
    checkCacheCreated();
    // True as soon as any of the user's roles from the cache links a Role whose name equals
    // roleName, whatever projects it covers.
    return !(QueryOperations.isEmpty(QueryOperations.query(userPermissionsCache.getUserRoles(user), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", roleName), "Role"))));
  }

  @Override
  public boolean hasRole(final Entity user, final Entity project, final String roleName) {
    checkCacheCreated();
    // Checks every user role with this name.
    for (Entity role : Sequence.fromIterable(QueryOperations.query(userPermissionsCache.getUserRoles(user), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", roleName), "Role")))) {
      // A role with no projects is global and matches any project; otherwise the project must be
      // among its linked projects.
      if (QueryOperations.isEmpty(AssociationSemantics.getToMany(role, "projects")) || QueryOperations.contains(AssociationSemantics.<Entity>getToMany(role, "projects"), project)) {
        return true;
      }
    }
    return false;
  }


  @Override
  public void invalidate() {
    // Before the cache is first built there is nothing to invalidate, and the first later query
    // builds it fresh.
    if (userPermissionsCache != null) {
      userPermissionsCache.invalidate();
    }
  }

  @Override
  public void checkValid() {
    if (userPermissionsCache != null) {
      userPermissionsCache.checkValid();
    }
  }

  @Override
  public String getImplementationName(boolean localized) {
    if (localized) {
      // The localized text comes from the localizer bean, while the unlocalized branch returns a
      // fixed English string.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("YouTrackSecurityImpl.Local_YouTrack_permission_management");
    } else {
      return "Local YouTrack permission management";
    }
  }

}
