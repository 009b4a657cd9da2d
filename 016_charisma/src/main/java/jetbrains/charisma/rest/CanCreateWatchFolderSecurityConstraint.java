/*
 * Throws ForbiddenException unless the current user holds CREATE_WATCH_FOLDER.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class CanCreateWatchFolderSecurityConstraint {
  public static void check() {
    // The current user is fetched from the "currentUser" bean, once to load the User instance and
    // again as the argument of the permission check.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
      throw new ForbiddenException("You have not enough permissions");
    }
  }
}
