package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.AbstractEventCategory;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventRenderer;

/**
 * The changes of the issue itself: its fields, summary, description, attachments, tags (bean
 * "issueCategory", the category of every issue event no other category takes). The issue page
 * offers a plain refresh for the events of a category with a renderer.
 */
public class IssueEventCategory extends AbstractEventCategory {
  private final EventRenderer renderer = new EventRenderer() {
  };

  public IssueEventCategory() {
    super("Issue");
  }

  protected IssueEventCategory(String name) {
    super(name);
  }

  public boolean match(Event event) {
    return true;
  }

  @Override
  public EventRenderer getRenderer(Event event) {
    return renderer;
  }

  public Object wrapTarget(Entity target) {
    return target;
  }

  public Object wrapLink(Entity link) {
    return link;
  }
}
