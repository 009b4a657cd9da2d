/*
 * Picks unique attachment file names for an issue and builds the REST URL for posting attachments.
 * The index search reads the issue's attachments, plus those in the current user's comment draft
 * when one exists. It returns one more than the highest numeric suffix already in use. The name
 * builders then add that index to the base name, and the extension if there is one.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

import webr.framework.url.UrlUtil;

public class AttachmentUtil {
  // Next free numeric suffix for desiredName among the issue's attachments and the current user's comment draft.
  public static int getUniqueAttachmentIndex(final Entity issue, String desiredName, String desiredExtension) {
    int attachmentIndex = 1;
    // With a null or empty name there is nothing to compare, so index 1 is returned.
    if (!(desiredName != null && desiredName.length() > 0)) {
      return attachmentIndex;
    }

    // The desired extension is lowercased, and so is each file's, which makes the extension
    // comparison case-insensitive.
    if (desiredExtension != null && desiredExtension.length() > 0) {
      desiredExtension = desiredExtension.toLowerCase();
    }

    Iterable<Entity> attachments = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue);
    Entity commentDraft = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getCommentDraft(issue, false, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // Draft attachments are not yet on the issue, so they are added to the set that is searched.
    if (!(EntityOperations.equals(commentDraft, null))) {
      attachments = QueryOperations.union(attachments, AssociationSemantics.getToMany(commentDraft, "attachments"));
    }

    for (Entity file : Sequence.fromIterable(attachments)) {
      String fileName = FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(file, "name", String.class, null));
      // Only a prefix test: "report" matches "report2" and "reports" alike. Non-numeric tails are
      // dropped below.
      if (fileName.startsWith(desiredName)) {
        String fileExt = FilenameUtils.getExtension((String) PrimitiveAssociationSemantics.get(file, "name", String.class, null));
        // The extensions must be equal, or both must be empty. "a.TXT" matches "txt", but "a" does
        // not match "txt".
        if (((fileExt != null && fileExt.length() > 0) && eq(fileExt.toLowerCase(), desiredExtension)) || ((fileExt == null || fileExt.length() == 0) && (desiredExtension == null || desiredExtension.length() == 0))) {
          String fileNameTail = StringUtils.substring(fileName, desiredName.length());
          // An exact base name counts as index 1. A non-numeric tail parses as -1 and never raises
          // the result. Example: "report.txt" and "report3.txt" give 1 and 3, so the result is 4.
          int fileNumericTail = ((fileNameTail != null && fileNameTail.length() != 0) ? NumberUtils.toInt(fileNameTail, -1) : 1);
          if (fileNumericTail >= attachmentIndex) {
            attachmentIndex = fileNumericTail + 1;
          }
        }
      }
    }
    return attachmentIndex;
  }

  public static String getUniqueAttachmentName(final Entity issue, String baseName, String extension) {
    int idx = getUniqueAttachmentIndex(issue, baseName, extension);
    return getUniqueAttachmentName(issue, idx, baseName, extension);
  }

  public static String getUniqueAttachmentName(final Entity issue, final int idx, String baseName, String extension) {
    // Index 1 leaves the name bare. Example: index 4 with "report" and "txt" gives "report4.txt".
    if (idx > 1) {
      baseName = baseName + idx;
    }
    if (extension != null && extension.length() > 0) {
      return String.format("%s.%s", baseName, extension);
    }
    return baseName;
  }

  public static String getAttachmentPostUrl(final Entity issue, final Entity comment) {
    final String issuePath = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issue);
    UrlUtil.Url theUrl;
    // With a comment, the URL is "comment"/issue/comment/"attachment". Without one, it is
    // "issue"/issue/"attachment".
    if (!(EntityOperations.equals(comment, null))) {
      theUrl = UrlUtil.getRestPathUri("comment").addPathElements(issuePath, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(comment), "attachment").addQueryParameters();
    } else {
      theUrl = UrlUtil.getRestPathUri("issue").addPathElements(issuePath, "attachment").addQueryParameters();
    }
    return theUrl.toString();
  }

  /**
   * A null-safe equality check: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean eq(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
