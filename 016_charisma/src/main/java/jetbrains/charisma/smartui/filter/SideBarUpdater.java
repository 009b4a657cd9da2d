package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

/**
 * Keeps the searches sidebars open in the pages of all users (bean "sideBarUpdater"), so that a
 * change of a tag or saved search reaches them: the sidebar of the page that made the change at
 * once, the others with their next request.
 */
public class SideBarUpdater {
  private static final Log log = LogFactory.getLog(SideBarUpdater.class);
  /**
   * Each open sidebar with the user it shows the folders of.
   */
  private final Map<Searches_HtmlTemplateComponent, Entity> templates = new LinkedHashMap<Searches_HtmlTemplateComponent, Entity>();

  public SideBarUpdater() {
  }

  public synchronized void register(Searches_HtmlTemplateComponent template, Entity user) {
    templates.put(template, user);
  }

  public synchronized void unregister(Searches_HtmlTemplateComponent template) {
    templates.remove(template);
  }

  private synchronized List<Map.Entry<Searches_HtmlTemplateComponent, Entity>> snapshot() {
    return new ArrayList<Map.Entry<Searches_HtmlTemplateComponent, Entity>>(templates.entrySet());
  }

  /**
   * Runs the action on every open sidebar, with its user.
   */
  public void forEachTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> action) {
    for (Map.Entry<Searches_HtmlTemplateComponent, Entity> entry : snapshot()) {
      try {
        action.invoke(entry.getKey(), entry.getValue());
      } catch (RuntimeException e) {
        log.error("Can't update sidebar " + entry.getKey(), e);
      }
    }
  }

  /**
   * Runs the action on the sidebar of the page the current request comes from, if it has one.
   */
  public void forCurrentTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> action) {
    if (BaseApplication.getRequest() == null) {
      return;
    }
    String windowId = WindowManager.getWindowManager().getRequestWindowId();
    if (windowId == null) {
      return;
    }
    for (Map.Entry<Searches_HtmlTemplateComponent, Entity> entry : snapshot()) {
      if (windowId.equals(entry.getKey().getPageWindowId())) {
        action.invoke(entry.getKey(), entry.getValue());
      }
    }
  }
}
