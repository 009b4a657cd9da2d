package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.rest.CanUpdateProfileSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Permission;

/**
 * Before a user is created or updated through the admin REST API: creating one (no user yet)
 * needs the permission to create users, updating one needs update access to that user's
 * profile. Answers 403 otherwise.
 */
public class RequirePermissionToCreateUpdateUserProfileSecurityConstraint {
  public static void check(Entity user) {
    if (EntityOperations.equals(user, null)) {
      RequirePermissionSecurityConstraint.check(Permission.CREATE_USER, null);
    } else {
      CanUpdateProfileSecurityConstraint.check(user);
    }
  }
}
