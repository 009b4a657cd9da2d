/*
 * Rejects the current request with ForbiddenException unless the current user holds
 * ADMIN_READ_APP. The user is resolved twice through the "currentUser" bean: once to get the
 * persistent User instance and once as the permission subject. It also rejects every caller,
 * administrators included, whenever the Upsource integration is globally disabled.
 */
package jetbrains.youtrack.upsource.tmprest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.upsource.changes.UpsourceServerImpl;

public class CanAccessUpsourceAdminSecurityConstraint {
  public static void check() {
    // Either condition alone is enough to throw, so switching DISABLE_UPSOURCE_INTEGRATION on
    // locks out administrators as well.
    if (
      !((UserImpl) (Object) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())
        || UpsourceServerImpl.DISABLE_UPSOURCE_INTEGRATION
    ) {
      throw new ForbiddenException("You must be administrator.");
    }
  }
}
