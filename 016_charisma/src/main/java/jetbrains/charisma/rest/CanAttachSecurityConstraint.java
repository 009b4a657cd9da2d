/*
 * Checks whether the current user may attach files to an issue, throwing ForbiddenException when
 * not.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import org.joda.time.DateTimeFieldType;

public class CanAttachSecurityConstraint {
  public static void check(Entity issue, String authorLogin, Long created) {
    // A null issue skips every check, including the admin check below.
    if (EntityOperations.equals(issue, null)) {
      return;
    }

    // The base rule: the user must be allowed to create attachments on this issue.
    if (!(IssueAttachmentImpl.canCreateAttachment(issue))) {
      throw new ForbiddenException("You have no access to attach files. " + Permission.CREATE_ATTACHMENT_ISSUE.getHumanizedName() + " permission is required");
    }

    // Setting a non-empty author login or a non-null creation time is an override. Only users with
    // ADMIN_UPDATE_APP may do it; with neither value set, this check is skipped.
    if (((authorLogin != null && authorLogin.length() > 0) || DateTimeOperations.compare(created, CompareType.NE, null, DateTimeFieldType.millisOfSecond()))) {
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
        throw new ForbiddenException("You have no access to manual setup of attachment author or creation date. " + Permission.ADMIN_UPDATE_APP.getHumanizedName() + " is required.");
      }
    }
  }
}
