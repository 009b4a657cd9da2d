/*
 * Refuses an operation on a comment when the persistent IssueComment class reports it as
 * inaccessible. A null comment passes unchecked.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class IsCommentAccessibleSecurityConstraint {
  public static void check(Entity comment, Operation operation) {
    if (EntityOperations.equals(comment, null)) {
      return;
    }
    // Only the operation and the comment are passed here, with no current user. The message names
    // the operation in lowercase.
    if (!((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(operation, comment)) {
      String message = String.format("You don't have permissions to %s this comment.", operation.name().toLowerCase());
      throw new ForbiddenException(message);
    }
  }
}
