/*
 * A static check that the admin REST code calls before an operation. It gets the current user
 * through the service locator and returns quietly if the user holds either permission. Otherwise
 * it throws ForbiddenException with a message that names both permissions.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

/**
 * Passes for application administrators and for users who may create projects (they set up the
 * fields of their projects); answers 403 otherwise.
 */
public class RequireAdminOrCreateProjectPermissionSecurityConstraint {
  public static void check() {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    UserImpl impl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    // The application-wide permission is checked first. Create-project is only asked for when it
    // fails.
    if (impl.hasPermission(Permission.ADMIN_UPDATE_APP, user) || impl.hasPermission(Permission.CREATE_PROJECT, user)) {
      return;
    }
    // Built from the humanized lowercase names of the two permissions, so the message follows
    // their display names.
    throw new ForbiddenException(String.format("You have no permission to %s or to %s.", Permission.ADMIN_UPDATE_APP.getLowercasedHumanizedName(), Permission.CREATE_PROJECT.getLowercasedHumanizedName()));
  }
}
