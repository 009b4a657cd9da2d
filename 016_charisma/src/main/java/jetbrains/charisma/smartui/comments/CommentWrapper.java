package jetbrains.charisma.smartui.comments;

import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A comment with its issue, for the parts of a comment that work like those of an issue (its
 * attachments).
 */
public class CommentWrapper {
  private final Entity comment;
  private final Entity issue;

  public CommentWrapper(Entity comment, Entity issue) {
    this.comment = comment;
    this.issue = issue;
  }

  public Entity getComment() {
    return comment;
  }

  public Entity getIssue() {
    return issue;
  }

  private BaseCommentImpl impl() {
    return (BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment");
  }

  /**
   * The attachments of the comment, the oldest first.
   */
  public Iterable<Entity> getAttachments() {
    return impl().getAttachments(comment);
  }

  public void removeAttachment(Entity attachment) {
    impl().removeAttachment(attachment, comment);
  }
}
