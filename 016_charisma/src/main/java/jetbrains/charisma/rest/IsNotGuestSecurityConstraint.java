/*
 * Lets a request through only for a current user who is present and not a guest. Anyone else gets
 * an unauthorized error asking them to log in.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.webr.rpc.rest.provider.exception.UnauthorizedException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IsNotGuestSecurityConstraint {
  public static void check() {
    // Both conditions must hold, and a missing user fails before isGuest is asked.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
      return;
    }
    throw new UnauthorizedException("You have no access to this resource. Try to log in.");
  }
}
