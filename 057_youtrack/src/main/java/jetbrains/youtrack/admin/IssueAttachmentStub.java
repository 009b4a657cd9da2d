package jetbrains.youtrack.admin;

import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * An attachment to import into an issue: the uploaded file and who attached it when.
 */
public interface IssueAttachmentStub {
  Long getCreated();

  /**
   * The group the attachment is visible to; null for everybody.
   */
  Entity getPermittedGroup();

  Entity getAuthor();

  DiskFileItem getFile();

  Entity getIssue();
}
