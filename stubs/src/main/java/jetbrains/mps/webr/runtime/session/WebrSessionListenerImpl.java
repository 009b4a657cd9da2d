// Stand-in for the webr web framework's session tracking, written from the project's callers.
package jetbrains.mps.webr.runtime.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;

/**
 * Keeps the live HTTP sessions of the application (registered as a session listener; the
 * instance created last is the one {@link #getInstance()} gives). Ending a session ends its
 * pages.
 */
public class WebrSessionListenerImpl implements HttpSessionListener {
  private static volatile WebrSessionListenerImpl instance;

  private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

  public WebrSessionListenerImpl() {
    instance = this;
  }

  public static WebrSessionListenerImpl getInstance() {
    if (instance == null) {
      instance = new WebrSessionListenerImpl();
    }
    return instance;
  }

  public void sessionCreated(HttpSessionEvent event) {
    sessions.put(event.getSession().getId(), event.getSession());
  }

  public void sessionDestroyed(HttpSessionEvent event) {
    sessions.remove(event.getSession().getId());
    WindowManager.closeSession(event.getSession());
  }

  /**
   * Records a session seen by a request, also where this listener is not registered with the
   * servlet container: the session then tells it of its end through a bound attribute.
   */
  public void touch(HttpSession session) {
    if (sessions.put(session.getId(), session) == null && session.getAttribute(TRACKER_ATTRIBUTE) == null) {
      session.setAttribute(TRACKER_ATTRIBUTE, new Tracker());
    }
  }

  private static final String TRACKER_ATTRIBUTE = WebrSessionListenerImpl.class.getName() + ".tracker";

  private final class Tracker implements HttpSessionBindingListener {
    public void valueBound(HttpSessionBindingEvent event) {
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
      sessions.remove(event.getSession().getId());
      WindowManager.closeSession(event.getSession());
    }
  }

  public int getSessionsCount() {
    return sessions.size();
  }

  /**
   * The number of open pages over all sessions.
   */
  public int getWindowsCount() {
    int count = 0;
    for (HttpSession session : getCopiedSessions()) {
      try {
        count += WindowManager.getWindowCount(session);
      } catch (IllegalStateException invalidated) {
        // the session ended meanwhile
      }
    }
    return count;
  }

  /**
   * A copy of the live sessions.
   */
  public Collection<HttpSession> getCopiedSessions() {
    return new ArrayList<HttpSession>(sessions.values());
  }

  /**
   * Calls the function with each live session until it answers false.
   */
  public void forEach(_FunctionTypes._return_P1_E0<Boolean, HttpSession> function) {
    for (HttpSession session : getCopiedSessions()) {
      Boolean goOn = function.invoke(session);
      if (goOn != null && !goOn) {
        return;
      }
    }
  }

}
