/*
 * Lets the call return only when the target user exists and the profile service allows UPDATE on
 * that profile.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Operation;

public class CanUpdateProfileSecurityConstraint {
  public static void check(Entity targetUser) {
    // A null user and a refused update lead to the same ForbiddenException.
    if ((!(EntityOperations.equals(targetUser, null)) && ((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.UPDATE, targetUser))) {
      return;
    }
    throw new ForbiddenException("User not found or you have no permission to read user.");
  }
}
