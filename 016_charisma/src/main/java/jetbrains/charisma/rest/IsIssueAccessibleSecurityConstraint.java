/*
 * Refuses an operation on an issue when the persistent Issue class reports it as inaccessible. The
 * forbidden message names the operation in lowercase.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class IsIssueAccessibleSecurityConstraint {
  public static void check(Entity issue, Operation operation) {
    // A null issue skips the check entirely and passes.
    if (EntityOperations.equals(issue, null)) {
      return;
    }
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue)) {
      String message = String.format("You have no access to %s issue.", operation.name().toLowerCase());
      throw new ForbiddenException(message);
    }
  }
}
