/*
 * Converts a fetched revision into a change record for an issue, or rebuilds one from a stored
 * entity.
 */
package jetbrains.youtrack.upsource.dto;

import org.apache.commons.lang3.StringUtils;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.upsource.rest.UpsourceChange;

public class UpsourceChangeDTO extends CommonChangeDTO {
  public static final String DUMMY_VCS_ROOT = "$dummy irrelevant stuff$";

  public UpsourceChangeDTO(Entity issue, Entity user, Entity noUserFoundReason, UpsourceChange change, Entity processor) {
    // The last superclass argument is the author id without a leading "~" (e.g. "~u1" gives "u1"),
    // or the dummy constant when the author id is null or empty.
    super(issue, processor, user, noUserFoundReason, isNotEmpty(change.authorId) ? StringUtils.substring(change.authorId, change.authorId.startsWith("~") ? 1 : 0) : DUMMY_VCS_ROOT);
    // id keeps only the text after the last hyphen, e.g. "repo-abc12" gives "abc12", while version
    // keeps the full id.
    id = removeMountPath(change.id);
    version = change.id;
    date = change.date;
    files = -1;
    // A null or empty message becomes ""; otherwise each "${revision}" is filled with the short
    // id.
    this.comment = isEmpty(change.comment) ? "" : change.comment.replace("${revision}", id);
  }

  public UpsourceChangeDTO(Entity e) {
    super(e);
  }

  // remove mount path
  public static String removeMountPath(String version) {
    int index = version.lastIndexOf("-");
    if (index >= 0) {
      return version.substring(index + 1, version.length());
    }
    return version;
  }

  // Null-safe emptiness checks
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
