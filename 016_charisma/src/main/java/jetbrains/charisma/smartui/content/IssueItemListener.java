package jetbrains.charisma.smartui.content;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.controller.BaseApplication;

/**
 * Keeps an issue of a list up to date: when the issue is changed from another page (another
 * window, or without a page at all), the row is rendered again for the page that shows it, if
 * the user of that page may still read the issue. Changes made from the page itself are shown by
 * the page.
 */
public class IssueItemListener extends EntityAdapter<Entity> {
  private final IssueItem_HtmlTemplateComponent item;
  private final String windowId;
  private final Entity user;

  public IssueItemListener(IssueItem_HtmlTemplateComponent item, String windowId, Entity user) {
    this.item = item;
    this.windowId = windowId;
    this.user = user;
  }

  private boolean changedFromThisPage() {
    if (BaseApplication.getRequest() == null) {
      return false;
    }
    String requestWindowId = WindowManager.getWindowManager().getRequestWindowId();
    return windowId != null && windowId.equals(requestWindowId);
  }

  @Override
  public void updatedSync(Entity old, Entity current) {
    if (changedFromThisPage()) {
      return;
    }
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isAccessible(Operation.READ, user, current)) {
      Widget.addCommandResponseSafe(item, HtmlTemplate.refresh(item));
    }
  }
}
