// Stand-in for the webr web framework's page (window) management, written from the project's callers.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.controller.BaseApplication;

/**
 * The open pages (windows) of one session: each page action is kept under its window id, so that
 * the events of the page find its components. A session keeps at most
 * {@link #MAX_WINDOWS_PER_SESSION} pages; the oldest are closed first.
 */
public class WindowManager {
  public static final int MAX_WINDOWS_PER_SESSION = 20;
  private static final String SESSION_ATTRIBUTE = WindowManager.class.getName();
  private static final AtomicLong totalControllers = new AtomicLong();

  private final Map<String, TemplateActionController> windows = new LinkedHashMap<String, TemplateActionController>(16, 0.75f, true);

  /**
   * The window manager of the current request's session.
   */
  public static WindowManager getWindowManager() {
    if (BaseApplication.getRequest() == null) {
      throw new IllegalStateException("No window manager outside request processing");
    }
    return of(BaseApplication.getRequest().getSession(true));
  }

  private static WindowManager of(HttpSession session) {
    synchronized (session) {
      WindowManager manager = (WindowManager) session.getAttribute(SESSION_ATTRIBUTE);
      if (manager == null) {
        manager = new WindowManager();
        session.setAttribute(SESSION_ATTRIBUTE, manager);
      }
      return manager;
    }
  }

  /**
   * How many page actions were created since the start.
   */
  public static long getTotalActionControllersEverCount() {
    return totalControllers.get();
  }

  public static int getWindowCount(HttpSession session) {
    WindowManager manager = (WindowManager) session.getAttribute(SESSION_ATTRIBUTE);
    return manager == null ? 0 : manager.size();
  }

  /**
   * Closes the pages of an ended session.
   */
  public static void closeSession(HttpSession session) {
    WindowManager manager;
    try {
      manager = (WindowManager) session.getAttribute(SESSION_ATTRIBUTE);
    } catch (IllegalStateException invalidated) {
      return;
    }
    if (manager != null) {
      manager.closeAll();
    }
  }

  /**
   * The window id of the current request.
   */
  public String getRequestWindowId() {
    return BaseApplication.getCurrentWindowId();
  }

  public synchronized void register(TemplateActionController controller) {
    totalControllers.incrementAndGet();
    TemplateActionController previous = windows.put(controller.getWindowId(), controller);
    if (previous != null && previous != controller) {
      previous.close();
    }
    while (windows.size() > MAX_WINDOWS_PER_SESSION) {
      String eldest = windows.keySet().iterator().next();
      windows.remove(eldest).close();
    }
  }

  public synchronized TemplateActionController get(String windowId) {
    return windowId == null ? null : windows.get(windowId);
  }

  public synchronized void close(String windowId) {
    TemplateActionController controller = windows.remove(windowId);
    if (controller != null) {
      controller.close();
    }
  }

  public synchronized int size() {
    return windows.size();
  }

  private synchronized void closeAll() {
    for (TemplateActionController controller : windows.values()) {
      controller.close();
    }
    windows.clear();
  }
}
