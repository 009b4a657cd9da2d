package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

/**
 * User queries of the admin REST API.
 */
public class UserHelper {
  private UserHelper() {
  }

  /**
   * The roles given to the user himself (not through his groups), each with its projects.
   */
  public static Iterable<Entity> getUserRolesLegacy(Entity user) {
    return AssociationSemantics.getToMany(user, "userRoles");
  }

  /**
   * The users that pass every given filter (a null filter is no filter): member of the group,
   * holding the role (in the project, if one is given), holding the permission (in the project,
   * if one is given), logged in now.
   */
  public static Iterable<Entity> getFilteredUsers(final Entity group, final Entity role, final Entity project, final Permission permission, final boolean onlineOnly) {
    final Security security = (Security) ServiceLocator.getBean("security");
    final PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
    final String roleName = EntityOperations.equals(role, null) ? null : (String) PrimitiveAssociationSemantics.get(role, "name", String.class, null);
    return Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity user) {
        UserImpl impl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
        if (!EntityOperations.equals(group, null) && !impl.isInGroup(group, user)) {
          return false;
        }
        if (roleName != null && !(EntityOperations.equals(project, null) ? security.hasRole(user, roleName) : security.hasRole(user, project, roleName))) {
          return false;
        }
        if (permission != null && !(EntityOperations.equals(project, null) ? impl.hasPermission(permission, user) : impl.hasPermission(permission, project, user))) {
          return false;
        }
        return !onlineOnly || principalManager.isLoggedIn(user.getId());
      }
    });
  }
}
