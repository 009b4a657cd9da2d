/*
 * Throws an unauthorized error unless the current-user provider reports a user present.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.webr.rpc.rest.provider.exception.UnauthorizedException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IsLoggedInSecurityConstraint {
  public static void check() {
    // Guest status is not examined here, only whether a user is present.
    if (!(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent())) {
      throw new UnauthorizedException("You are not logged in.");
    }
  }
}
