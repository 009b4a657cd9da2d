/*
 * Checks that the current user may perform an operation on an attachment. When an issue is given,
 * it also checks that the attachment belongs to that issue. Each failure throws a forbidden error.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.Nullable;

public class IsAttachmentAccessibleSecurityConstraint {
  public static void check(@Nullable Entity issue, Entity attachment, Operation operation) {
    // A null attachment passes with no check at all.
    if (EntityOperations.equals(attachment, null)) {
      return;
    }
    // The persistent IssueAttachment class decides for the current user and the operation. The
    // operation name, lowercased, goes into the message, so READ gives "read".
    if (!((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), operation, attachment)) {
      String message = String.format("You don't have permissions to %s this attachment", operation.name().toLowerCase());
      throw new ForbiddenException(message);
    }
    // The issue match is enforced only when an issue is given. This stops an accessible attachment
    // from being reached through a different issue.
    if (!(EntityOperations.equals(issue, null)) && !(EntityOperations.equals(AssociationSemantics.getToOne(attachment, "issue"), issue))) {
      throw new ForbiddenException("You can't access this attachment in context of wrong issue");
    }
  }
}
