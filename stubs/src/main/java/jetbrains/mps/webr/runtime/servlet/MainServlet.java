// Stand-in for the webr web framework's servlet, written from the project's callers.
package jetbrains.mps.webr.runtime.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.RestHandler;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.mps.webr.userManagement.runtime.SecurityRequestProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.CentralManager;
import webr.framework.controller.WebLocalScope;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.JsCompositeCommandResponse;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * The servlet of the web application (mapped to "/*" of its context). For each request it sets up
 * the request state, asks the request processor beans in order of their dependencies (the first
 * answer ends the request; the security step answers only to refuse), then dispatches by the first
 * path element:
 * <ul>
 * <li>"rest": the REST handler bean;</li>
 * <li>"_event": an event of an open page (parameters "windowId" and "event"), answered with the
 * scripts of its handlers;</li>
 * <li>"_poll": the scripts queued for an open page;</li>
 * <li>"_rss": an RSS feed action;</li>
 * <li>"_classpath": a web resource (script, style, image, font) of the class path;</li>
 * <li>"_webr": the client runtime script the answers to events call;</li>
 * <li>nothing: a redirect to the start page (init parameter "startPage", default "issues");</li>
 * <li>anything else: the action factory of that name (a page or an action), with the next
 * element as its id.</li>
 * </ul>
 * The servlet context must have the application's "centralManager" bean (the Spring context is set
 * up before requests come).
 */
public class MainServlet extends HttpServlet {
  private static final Log log = LogFactory.getLog(MainServlet.class);
  private static final Set<String> WEB_RESOURCE_EXTENSIONS = new HashSet<String>(java.util.Arrays.asList(
      "js", "css", "png", "gif", "jpg", "jpeg", "svg", "ico", "swf", "woff", "woff2", "ttf", "eot", "html", "map"));

  /**
   * Requests counted per second over the last {@link #WINDOW_SECONDS} seconds.
   */
  private static final int WINDOW_SECONDS = 60;
  private static final AtomicLongArray secondCounts = new AtomicLongArray(WINDOW_SECONDS);
  private static final AtomicLongArray secondStamps = new AtomicLongArray(WINDOW_SECONDS);

  private String startPage = "issues";

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    BaseApplication.setServletContext(config.getServletContext());
    String configured = config.getInitParameter("startPage");
    if (configured != null && configured.length() > 0) {
      startPage = configured;
    }
  }

  /**
   * The mean number of requests per second over the last minute.
   */
  public static double getRequestsPerSecond() {
    long now = System.currentTimeMillis() / 1000;
    long total = 0;
    for (int i = 0; i < WINDOW_SECONDS; i++) {
      if (now - secondStamps.get(i) < WINDOW_SECONDS) {
        total += secondCounts.get(i);
      }
    }
    return total / (double) WINDOW_SECONDS;
  }

  private static void countRequest() {
    long second = System.currentTimeMillis() / 1000;
    int slot = (int) (second % WINDOW_SECONDS);
    if (secondStamps.getAndSet(slot, second) != second) {
      secondCounts.set(slot, 0);
    }
    secondCounts.incrementAndGet(slot);
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    countRequest();
    if (request.getCharacterEncoding() == null) {
      request.setCharacterEncoding("UTF-8");
    }
    String windowId = request.getParameter(BaseApplication.WINDOW_ID_PARAMETER);
    BaseApplication.startRequest(request, response, windowId);
    BeanContainer previousContainer = WebLocalScope.getNullableContainer();
    List<SecurityRequestProcessor> securitySteps = new ArrayList<SecurityRequestProcessor>();
    try {
      HttpSession session = request.getSession(false);
      if (session != null) {
        WebrSessionListenerImpl.getInstance().touch(session);
      }
      CentralManager centralManager;
      try {
        centralManager = BaseApplication.getCentralManager();
      } catch (IllegalStateException notStarted) {
        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The application is starting");
        return;
      }
      WebLocalScope.setLocalBeanContainer(WebLocalScope.getContainer());
      RequestUri uri = RequestUri.fromRequest(request);
      ResponseAction answer = null;
      for (RequestProcessor processor : ordered(centralManager.getRequestProcessors())) {
        if (!processor.isApplicable(uri)) {
          continue;
        }
        if (processor instanceof SecurityRequestProcessor) {
          securitySteps.add((SecurityRequestProcessor) processor);
        }
        answer = processor.processRequest(uri);
        if (answer != null) {
          break;
        }
      }
      if (answer == null) {
        answer = dispatch(centralManager, uri, request, response);
      }
      if (answer != null) {
        answer.doAction(response);
      }
    } catch (PageNotFoundException e) {
      sendError(response, HttpServletResponse.SC_NOT_FOUND, e.getMessage());
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      log.error("Error processing request " + request.getRequestURI(), e);
      sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
    } finally {
      for (SecurityRequestProcessor step : securitySteps) {
        step.finishRequest();
      }
      FileUploadRequestProcessor.cleanUp();
      if (previousContainer != null) {
        WebLocalScope.setLocalBeanContainer(previousContainer);
      } else {
        WebLocalScope.removeLocalBeanContainer();
      }
      BaseApplication.endRequest();
    }
  }

  private static void sendError(HttpServletResponse response, int status, String message) throws IOException {
    if (!response.isCommitted()) {
      response.reset();
      response.sendError(status, message);
    }
  }

  /**
   * Security steps first, then each processor after those it depends on.
   */
  static List<RequestProcessor> ordered(List<RequestProcessor> processors) {
    Set<RequestProcessor> result = new LinkedHashSet<RequestProcessor>();
    for (RequestProcessor processor : processors) {
      if (processor instanceof SecurityRequestProcessor) {
        add(processor, result, new HashSet<RequestProcessor>());
      }
    }
    for (RequestProcessor processor : processors) {
      add(processor, result, new HashSet<RequestProcessor>());
    }
    return new ArrayList<RequestProcessor>(result);
  }

  private static void add(RequestProcessor processor, Set<RequestProcessor> result, Set<RequestProcessor> visiting) {
    if (result.contains(processor) || !visiting.add(processor)) {
      return;
    }
    if (processor.getDependentRequestProcessors() != null) {
      for (RequestProcessor dependency : processor.getDependentRequestProcessors().keySet()) {
        add(dependency, result, visiting);
      }
    }
    result.add(processor);
  }

  private ResponseAction dispatch(CentralManager centralManager, RequestUri uri, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String first = uri.getElement(0);
    if (first.length() == 0) {
      response.sendRedirect(UrlUtil.getRootURI() + startPage);
      return null;
    }
    if (UrlUtil.REST_PATH.equals(first)) {
      RestHandler restHandler = centralManager.getRestHandler();
      if (restHandler == null || restHandler.handle(uri) < 0) {
        return ResponseFactory.getInstance().getNotFoundResponse("No REST resource for " + uri);
      }
      return null;
    }
    if ("_event".equals(first) || "_poll".equals(first)) {
      TemplateActionController page = WindowManager.getWindowManager().get(BaseApplication.getCurrentWindowId());
      if (page == null) {
        // the page is no longer kept (session ended, too many pages): it loads again
        JsCompositeCommandResponse reload = BaseApplication.getCompositeCommand();
        reload.addCommand(JsResponseFactory.getJsResponseFactory().getReloadResponse());
        return reload;
      }
      synchronized (page) {
        if ("_poll".equals(first)) {
          return page.pendingScripts();
        }
        String event = request.getParameter("event");
        if (event == null) {
          return ResponseFactory.getInstance().getErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "No event");
        }
        return page.handleEvent(event);
      }
    }
    if (UrlUtil.CLASSPATH_PATH.equals(first)) {
      return classpathResource(uri);
    }
    if ("_webr".equals(first)) {
      return clientScript();
    }
    boolean rss = UrlUtil.RSS_PATH.equals(first);
    String name = rss ? uri.getElement(1) : first;
    ActionFactory factory = centralManager.getActionFactory(name);
    if (factory == null) {
      return ResponseFactory.getInstance().getNotFoundResponse("Not found: " + uri);
    }
    String newWindowId = UUID.randomUUID().toString();
    BaseApplication.setCurrentWindowIdOfRequest(newWindowId);
    String id = rss ? name : (uri.getElementCount() > 1 ? uri.getElement(1) : null);
    ActionController action = factory.createAction(id, newWindowId);
    if (action == null) {
      return ResponseFactory.getInstance().getNotFoundResponse("Not found: " + uri);
    }
    if (!action.hasAccess()) {
      return ResponseFactory.getInstance().getForbiddenResponse("Access denied");
    }
    return action.enterAction();
  }

  private ResponseAction classpathResource(RequestUri uri) {
    StringBuilder path = new StringBuilder();
    for (int i = 1; i < uri.getElementCount(); i++) {
      String element = uri.getElement(i);
      if (element.equals("..") || element.equals(".")) {
        return ResponseFactory.getInstance().getNotFoundResponse("Not found");
      }
      path.append(i > 1 ? "/" : "").append(element);
    }
    String resource = path.toString();
    int dot = resource.lastIndexOf('.');
    String extension = dot < 0 ? "" : resource.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    final InputStream in = WEB_RESOURCE_EXTENSIONS.contains(extension) ? Thread.currentThread().getContextClassLoader().getResourceAsStream(resource) : null;
    if (in == null) {
      return ResponseFactory.getInstance().getNotFoundResponse("Not found: " + resource);
    }
    final String mimeType = getServletContext().getMimeType(resource);
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        response.setContentType(mimeType == null ? "application/octet-stream" : mimeType);
        CacheControlUtil.setHeaders(response, true);
        OutputStream out = response.getOutputStream();
        try {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
          }
        } finally {
          in.close();
        }
      }
    };
  }

  private static ResponseAction clientScript() {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        response.setContentType("text/javascript;charset=UTF-8");
        CacheControlUtil.setHeaders(response, false);
        response.getWriter().write(ClientScript.SCRIPT);
        response.getWriter().flush();
      }
    };
  }
}
