/*
 * Permits low-level updates only when the current user, taken from the "currentUser" bean, holds
 * the ADMIN_UPDATE_APP permission. Otherwise check() throws a forbidden error and the request is
 * refused.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class HasAdminWriteSecurityConstraint {
  public static void check() {
    // The persistent User class of the current user makes the decision. That same user is passed
    // again as the subject, so the provider's get() is called twice.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      throw new ForbiddenException("You must have permission for low-level updates.");
    }
  }
}
