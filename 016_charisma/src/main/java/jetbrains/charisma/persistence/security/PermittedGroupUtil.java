/*
 * Static helpers for read access and permitted groups. One checks whether a set of groups may be
 * used as permitted groups. The other makes sure a user keeps issue and comment read access across
 * all projects, granting it through an Observer role when it is missing. Global roles are
 * collected once and then checked for each permission.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Permission;

public class PermittedGroupUtil {

  private static final String OBSERVER_ROLE_NAME = "Observer";

  /**
   * An empty input, or a state where permitted group changes are allowed, gives true. Otherwise
   * the result is true only if at least one group has its all-users flag set.
   */
  public static boolean isPermittedGroupAllowed(Iterable<Entity> permittedGroups) {
    boolean result = true;
    Iterator<Entity> iter = Sequence.fromIterable(permittedGroups).iterator();
    if (iter.hasNext()) {
      if (!(UserGroupImpl.isPermittedGroupChangeAllowed())) {
        result = false;
        boolean allUsersPermitted = false;
        do {
          // Each group must have the flag set, because the Boolean is unboxed; the loop reads
          // every group even after a match.
          if ((Boolean) PrimitiveAssociationSemantics.get(iter.next(), "allUsersGroup", Boolean.class, null)) {
            allUsersPermitted = true;
          }
        } while (iter.hasNext());
        result = allUsersPermitted;
      }
    }
    return result;

  }

  public static void restoreReadPermissions(final Entity user) {
    Iterable<Entity> roles = getAllProjectRoles(user);
    // Does nothing when the user's global roles already grant both permissions; a single missing
    // permission is enough to proceed.
    if (!(hasReadCommentPermission(roles)) || !(hasReadIssuePermission(roles))) {
      // The holder lets the anonymous filter below read the role while the else branch can still
      // replace it.
      final Wrappers._T<Entity> obsRole = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", "Observer"))));

      if (QueryOperations.contains(AssociationSemantics.getToMany(obsRole.value, "permissions"), RoleImpl.toDeprecated(Permission.READ_ISSUE)) && QueryOperations.contains(AssociationSemantics.getToMany(obsRole.value, "permissions"), RoleImpl.toDeprecated(Permission.READ_COMMENT))) {
        // Looks only at the user's own role assignments that are not removed and point at the
        // Observer role.
        Entity obsUserRole = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(user, "userRoles")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity ur) {
            return !(EntityOperations.isRemoved(ur)) && EntityOperations.equals(AssociationSemantics.getToOne(ur, "role"), obsRole.value);
          }
        }));
        if (EntityOperations.equals(obsUserRole, null)) {
          UserRoleImpl.createRoleForUser(user, obsRole.value);
        } else {
          // Clearing the projects makes the existing assignment apply to all projects, since the
          // global-role check keeps only assignments with no projects.
          DirectedAssociationSemantics.clearToMany(obsUserRole, "projects");
        }
      } else {
        // An Observer role that lacks either permission is left unchanged; a new role with a
        // unique name is made instead.
        obsRole.value = RoleImpl.constructor(generateUniqueRoleName(OBSERVER_ROLE_NAME));
        DirectedAssociationSemantics.createToMany(obsRole.value, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
        DirectedAssociationSemantics.createToMany(obsRole.value, "permissions", RoleImpl.toDeprecated(Permission.READ_COMMENT));
        UserRoleImpl.createRoleForUser(user, obsRole.value);
      }
    }
  }

  private static Iterable<Entity> getAllProjectRoles(Entity user) {
    // Gathers the user's direct role assignments and the distinct role assignments of the user's
    // groups and the all-users group. It keeps those that are not removed and have no projects,
    // which means they apply globally.
    return Sequence.fromIterable(QueryOperations.concat(AssociationSemantics.getToMany(user, "userRoles"), QueryOperations.selectManyDistinct(QueryOperations.concat(AssociationSemantics.getToMany(user, "groups"), (Iterable<Entity>) QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", true))), "groupRoles"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity ur) {
        return !(EntityOperations.isRemoved(ur)) && Sequence.fromIterable(AssociationSemantics.getToMany(ur, "projects")).isEmpty();
      }
    });
  }

  private static boolean hasReadIssuePermission(final Iterable<Entity> roles) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity ur) {
        return QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions"), RoleImpl.toDeprecated(Permission.READ_ISSUE));
      }
    })));
  }

  private static boolean hasReadCommentPermission(final Iterable<Entity> roles) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity ur) {
        return QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions"), RoleImpl.toDeprecated(Permission.READ_COMMENT));
      }
    })));
  }

  /**
   * Tries the prefix, then prefix_0, prefix_1 and so on; if "Observer" and "Observer_0" are taken,
   * the result is "Observer_1".
   */
  private static String generateUniqueRoleName(String prefixName) {
    String roleName = prefixName;
    int index = 0;
    while (!(QueryOperations.isEmpty(QueryOperations.query(null, "Role", new PropertyEqual("name", roleName))))) {
      roleName = prefixName + "_" + index++;
    }
    return roleName;
  }
}
