// Stand-in for the webr web framework's application state, written from the project's callers.
package webr.framework.controller;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import webr.framework.runtime.response.JsCompositeCommandResponse;

/**
 * The state of the web application seen from the code that handles a request: the servlet
 * context, and per request thread the request, the response, the window the request comes from,
 * the scripts queued for the reply and the session fields.
 */
public class BaseApplication {
  /**
   * Request parameter that names the browser window (the page instance) an event comes from.
   */
  public static final String WINDOW_ID_PARAMETER = "windowId";

  private static volatile ServletContext servletContext;
  private static volatile CentralManager centralManager;

  private static final ThreadLocal<RequestState> state = new ThreadLocal<RequestState>();

  private static class RequestState {
    HttpServletRequest request;
    HttpServletResponse response;
    String windowId;
    String actionName;
    long startTime;
    boolean streamedOutput;
    final JsCompositeCommandResponse compositeCommand = new JsCompositeCommandResponse();
  }

  protected BaseApplication() {
  }

  public static ServletContext getServletContext() {
    return servletContext;
  }

  public static void setServletContext(ServletContext context) {
    servletContext = context;
  }

  public static CentralManager getCentralManager() {
    if (centralManager == null) {
      throw new IllegalStateException("The web application has no central manager bean yet");
    }
    return centralManager;
  }

  static void setCentralManager(CentralManager manager) {
    centralManager = manager;
  }

  /**
   * Starts the handling of a request on this thread.
   */
  public static void startRequest(HttpServletRequest request, HttpServletResponse response, String windowId) {
    RequestState s = new RequestState();
    s.request = request;
    s.response = response;
    s.windowId = windowId;
    s.startTime = System.currentTimeMillis();
    state.set(s);
  }

  /**
   * Ends the handling of the request of this thread.
   */
  public static void endRequest() {
    state.remove();
  }

  public static boolean isInsideRequestProcessing() {
    RequestState s = state.get();
    return s != null && s.request != null;
  }

  public static HttpServletRequest getRequest() {
    RequestState s = state.get();
    return s == null ? null : s.request;
  }

  /**
   * Replaces the request of this thread (a filter may wrap it).
   */
  public static void setRequest(HttpServletRequest request) {
    RequestState s = state.get();
    if (s == null) {
      s = new RequestState();
      s.startTime = System.currentTimeMillis();
      state.set(s);
    }
    s.request = request;
  }

  public static HttpServletResponse getResponse() {
    RequestState s = state.get();
    return s == null ? null : s.response;
  }

  public static String getCurrentWindowId() {
    RequestState s = state.get();
    return s == null ? null : s.windowId;
  }

  /**
   * Gives the request the window id of the page it opens.
   */
  public static void setCurrentWindowIdOfRequest(String windowId) {
    RequestState s = state.get();
    if (s != null) {
      s.windowId = windowId;
    }
  }

  /**
   * The name of the page action the request runs: the page it opens, or the page whose event it
   * carries (e.g. "Issue"); null before the action is known.
   */
  public static String getCurrentActionName() {
    RequestState s = state.get();
    return s == null ? null : s.actionName;
  }

  public static void setCurrentActionName(String actionName) {
    RequestState s = state.get();
    if (s != null) {
      s.actionName = actionName;
    }
  }

  public static long getStartRequestProcessingTime() {
    RequestState s = state.get();
    return s == null ? 0 : s.startTime;
  }

  public static void setStartRequestProcessingTime(long time) {
    RequestState s = state.get();
    if (s != null) {
      s.startTime = time;
    }
  }

  /**
   * Whether the reply of this request is written as it is produced rather than all at once.
   */
  public static Boolean getStreamedOutput() {
    RequestState s = state.get();
    return s != null && s.streamedOutput;
  }

  public static void setStreamedOutput(boolean streamed) {
    RequestState s = state.get();
    if (s != null) {
      s.streamedOutput = streamed;
    }
  }

  /**
   * The scripts sent back with the reply to this request.
   */
  public static JsCompositeCommandResponse getCompositeCommand() {
    RequestState s = state.get();
    if (s == null) {
      s = new RequestState();
      state.set(s);
    }
    return s.compositeCommand;
  }

  /**
   * The context path the application is served under ("" at the root, else "/name").
   */
  public static String getFullContextPath() {
    HttpServletRequest request = getRequest();
    if (request != null) {
      return request.getContextPath();
    }
    return servletContext == null ? "" : servletContext.getContextPath();
  }

  // ----- session fields -----

  /**
   * A field of the whole session. Fields the application declares (see
   * {@link CentralManager#setSessionFieldTypes}) start with a new instance of their type.
   */
  public static Object getSessionField(String name) {
    return getSessionField(name, true);
  }

  /**
   * A field of the whole session (global), or of the current window only.
   */
  public static Object getSessionField(String name, boolean global) {
    HttpSession session = getSession(true);
    if (session == null) {
      return null;
    }
    String key = key(name, global);
    Object value = session.getAttribute(key);
    if (value == null && centralManager != null) {
      Object initial = centralManager.newSessionFieldValue(name);
      if (initial != null) {
        session.setAttribute(key, initial);
        value = initial;
      }
    }
    return value;
  }

  public static void setSessionField(String name, Object value) {
    setSessionField(name, value, true);
  }

  public static void setSessionField(String name, Object value, boolean global) {
    HttpSession session = getSession(true);
    if (session == null) {
      throw new IllegalStateException("No session outside request processing");
    }
    if (value == null) {
      session.removeAttribute(key(name, global));
    } else {
      session.setAttribute(key(name, global), value);
    }
  }

  private static String key(String name, boolean global) {
    if (global) {
      return "webr.session." + name;
    }
    return "webr.window." + getCurrentWindowId() + "." + name;
  }

  private static HttpSession getSession(boolean create) {
    HttpServletRequest request = getRequest();
    return request == null ? null : request.getSession(create);
  }
}
