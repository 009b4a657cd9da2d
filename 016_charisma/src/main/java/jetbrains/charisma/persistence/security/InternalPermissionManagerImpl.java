package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

/**
 * The "internalPermissionsManager" bean. The region is the name of a role: granting gives the
 * principal that role (a UserRole grant) in the given projects, or in all projects when none are
 * given, as UserRoleImpl.createRoleWithCheck does. A role that does not exist yet is made with the
 * given permissions; an existing role keeps its permissions as they are.
 */
public class InternalPermissionManagerImpl implements InternalPermissionManager {
  public InternalPermissionManagerImpl() {
  }

  @Override
  public void grantPermissionsToUser(String region, Entity principalDeprecated, Iterable<Permission> permission, Iterable<Entity> projectsDeprecated) {
    Entity role = findOrCreateRole(region, permission);
    UserRoleImpl.createRoleWithCheck(role, projectsDeprecated, AssociationSemantics.getToMany(principalDeprecated, "userRoles"), principalDeprecated, true);
  }

  @Override
  public void grantPermissionsToGroup(String region, Entity principalDeprecated, Iterable<Permission> permission, Iterable<Entity> projectsDeprecated) {
    Entity role = findOrCreateRole(region, permission);
    UserRoleImpl.createRoleWithCheck(role, projectsDeprecated, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(principalDeprecated, "UserGroup")).getUserRoles(principalDeprecated), principalDeprecated, false);
  }

  /**
   * Takes the role away from the user: with no projects, every grant of it; else those projects
   * from its grants, and a grant left with no project (which would count as global) goes.
   */
  @Override
  public void revokePermissionsFromUser(String region, Entity principalDeprecated, Iterable<Permission> permission, Iterable<Entity> projectsDeprecated) {
    Entity role = RoleImpl.find(region);
    if (EntityOperations.equals(role, null)) {
      return;
    }
    List<Entity> grants = new ArrayList<Entity>();
    for (Entity grant : Sequence.fromIterable(AssociationSemantics.getToMany(principalDeprecated, "userRoles"))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(grant, "role"), role) && !EntityOperations.isRemoved(grant)) {
        grants.add(grant);
      }
    }
    boolean allProjects = projectsDeprecated == null || QueryOperations.isEmpty(projectsDeprecated);
    for (Entity grant : grants) {
      if (allProjects) {
        EntityOperations.remove(grant);
        continue;
      }
      for (Entity project : Sequence.fromIterable(projectsDeprecated)) {
        DirectedAssociationSemantics.removeToMany(grant, "projects", project);
      }
      if (QueryOperations.isEmpty(AssociationSemantics.getToMany(grant, "projects"))) {
        EntityOperations.remove(grant);
      }
    }
  }

  /**
   * Not implemented: no code of the tracker calls it, and neither its name nor the interface says
   * what it is to restrict.
   */
  @Override
  public void restrictTo(Iterable<Entity> projectsDeprecated) {
    throw new UnsupportedOperationException("InternalPermissionManager.restrictTo");
  }

  private static Entity findOrCreateRole(String name, Iterable<Permission> permissions) {
    Entity role = RoleImpl.find(name);
    if (EntityOperations.equals(role, null)) {
      role = RoleImpl.constructor(name);
      RoleImpl roleClass = (RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role");
      for (Permission perm : Sequence.fromIterable(permissions)) {
        roleClass.addPermission(perm, role);
      }
    }
    return role;
  }
}
