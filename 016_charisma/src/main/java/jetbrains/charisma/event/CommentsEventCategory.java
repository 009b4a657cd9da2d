package jetbrains.charisma.event;

import jetbrains.youtrack.api.events.Event;

/**
 * The comments of an issue (bean "commentsCategory"): events whose target is a comment.
 */
public class CommentsEventCategory extends IssueEventCategory {
  public CommentsEventCategory() {
    super("Comments");
  }

  @Override
  public boolean match(Event event) {
    return "IssueComment".equals(event.getTarget().getType());
  }
}
