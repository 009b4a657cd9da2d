/*
 * Lets a folder be read only when the persistent IssueFolder class reports READ access for the
 * current user. Otherwise check() throws a forbidden error.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

public class IsFolderReadableSecurityConstraint {
  public static void check(Entity folder) {
    // Only Operation.READ is tested here; other operations on the folder are not checked.
    if (!((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder)) {
      throw new ForbiddenException("You don't have access to this folder");
    }
  }
}
