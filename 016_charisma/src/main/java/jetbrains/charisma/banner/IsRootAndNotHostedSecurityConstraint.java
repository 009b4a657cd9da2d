/*
 * Guards administrative banner operations. It throws ForbiddenException unless the current user
 * holds ADMIN_UPDATE_APP, and also whenever the installation is hosted.
 */
package jetbrains.charisma.banner;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class IsRootAndNotHostedSecurityConstraint {
  public static void check() {
    // The permission test runs first, so a non-admin on a hosted instance gets the administrator
    // message.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User"))
      .hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      throw new ForbiddenException("You must be administrator.");
    }

    if (ConfigurationUtil.isYoutrackHosted()) {
      throw new ForbiddenException("Not supported for YouTrack InCloud");
    }
  }
}
