/*
 * Decides whether a user may perform an operation on an issue. isAccessibleNonDraft gives the
 * reporter a shortcut for read, update, watch and link operations. Failing that, it requires the
 * operation's own permission plus either being the reporter or passing isSecuredIssueAccessible.
 * That check lets in readers of hidden stuff, listed permitted users and members of permitted
 * groups. Optional getters can supply the permitted sets instead of the issue's associations.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

public class IssueAccessUtil {
  public static boolean isAccessibleNonDraft(Entity issue, Operation operation, Entity user, GroupsGetter groupsGetter,
                                             UsersGetter usersGetter,
                                             Entity project) {
    Entity reporter = AssociationSemantics.getToOne(issue, "reporter");
    if (EntityOperations.equals(reporter, user)) {
      if (operation == Operation.READ ||
        operation == Operation.UPDATE ||
        operation == Operation.UPDATE_WATCHES ||
        operation == Operation.VIEW_WATCHERS ||
        operation == Operation.LINK) {
        // The reporter shortcut depends on Issue CREATE permission in the given project, not on
        // permission for the requested operation.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Issue", Operation.CREATE, project, user)) { //if user can create such issue
          return true;
        }
      }
    }
    // For a non-reporter, having the operation's permission is still not enough; the visibility
    // check must also pass.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Issue", operation, project, user)) {
      if (EntityOperations.equals(reporter, user) || isSecuredIssueAccessible(issue, user, groupsGetter, usersGetter)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSecuredIssueAccessible(Entity issue, Entity user,
                                                 GroupsGetter permittedGroupGetter,
                                                 UsersGetter permittedUsersGetter) {
    Iterable<Entity> permittedUsers;
    Iterable<Entity> permittedGroups;

    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_HIDDEN_STUFF, AssociationSemantics.getToOne(
      issue,
      "project"), user)) {
      return true;
    }
    // A null getter makes the method read the issue's own permittedUser association.
    if (permittedUsersGetter == null) {
      permittedUsers = AssociationSemantics.getToMany(issue, "permittedUser");
    } else {
      permittedUsers = permittedUsersGetter.invoke();
    }
    if (QueryOperations.contains(permittedUsers, user)) {
      return true;
    }
    if (permittedGroupGetter == null) {
      permittedGroups = AssociationSemantics.getToMany(issue, "permittedGroup");
    } else {
      permittedGroups = permittedGroupGetter.invoke();
    }
    // With no permitted groups, the issue is open only if no users are listed either. For example,
    // one listed user who is not this user means denied.
    if (QueryOperations.isEmpty(permittedGroups)) {
      return QueryOperations.isEmpty(permittedUsers);
    } else {
      // Otherwise access needs the allUsersGroup bean among the permitted groups, or at least one
      // group shared with the user's groups.
      return
        QueryOperations.contains(permittedGroups, (Entity) ServiceLocator.getBean("allUsersGroup"))
          || !QueryOperations.isEmpty(QueryOperations.intersect(permittedGroups, AssociationSemantics.getToMany(user, "groups")));
    }
  }

  public static interface ProjectGetter {
    Entity invoke();
  }

  public static interface UsersGetter {
    Iterable<Entity> invoke();
  }

  public static interface GroupsGetter {
    Iterable<Entity> invoke();
  }
}
