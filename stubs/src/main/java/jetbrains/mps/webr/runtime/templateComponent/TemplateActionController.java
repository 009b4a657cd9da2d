// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.util.StoreSessions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.runtime.response.JsCompositeCommandResponse;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The action of a page. Entering it builds the page's component tree and writes its HTML; the
 * controller then stays in the user's session under its window id, and the events the page sends
 * go to the handlers of its components. A transactional action runs in a store session (read-only
 * when marked so).
 */
public abstract class TemplateActionController extends ActionController {
  private static final Log log = LogFactory.getLog(TemplateActionController.class);

  private final boolean transactional;
  private TemplateComponent rootComponent;

  public TemplateActionController(String actionName, String windowId, ActionFactory actionFactory, boolean transactional) {
    super(actionName, windowId, actionFactory);
    this.transactional = transactional;
  }

  public boolean isTransactional() {
    return transactional;
  }

  public TemplateComponent getRootComponent() {
    return rootComponent;
  }

  /**
   * Builds the page's root component (usually a layout with the page nested in it), or answers
   * null when the user may not see the page.
   */
  public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

  protected ResponseAction doEnterAction() {
    final String[] html = new String[1];
    final boolean[] denied = new boolean[1];
    final List<JsCommandResponse> startScripts = new ArrayList<JsCommandResponse>();
    try {
      StoreSessions.run(transactional, isReadonly(), new Runnable() {
        public void run() {
          TBuilderContext builderContext = new TBuilderContext();
          TemplateComponent root = createTemplateComponent(builderContext);
          if (root == null) {
            denied[0] = true;
            return;
          }
          rootComponent = root;
          TemplateComponent.buildTemplateComponent(root, builderContext);
          root.collectCommandResponses(startScripts);
          startScripts.addAll(BaseApplication.getCompositeCommand().getCommands());
          BaseApplication.getCompositeCommand().getCommands().clear();
          html[0] = builderContext.getResult() + LinkUtil.scriptElements(builderContext.getScriptDependencies());
        }
      });
    } catch (PageNotFoundException e) {
      return ResponseFactory.getInstance().getNotFoundResponse(e.getMessage());
    }
    if (denied[0]) {
      return ResponseFactory.getInstance().getForbiddenResponse("Access denied");
    }
    WindowManager.getWindowManager().register(this);
    // the page loads the client runtime (served as "_webr/webr.js") and opens its window there
    String root = UrlUtil.getRootURI();
    final String page = html[0] + "<script type=\"text/javascript\" src=\"" + HtmlStringUtil.html(root + "_webr/webr.js") + "\"></script>\n"
        + "<script type=\"text/javascript\">webr.init(\"" + JsStringUtil.stringLiteral(root) + "\", \"" + JsStringUtil.stringLiteral(getWindowId()) + "\");</script>\n";
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        response.setContentType("text/html;charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache, no-store");
        PrintWriter writer = response.getWriter();
        writer.write(page);
        if (!startScripts.isEmpty()) {
          JsCompositeCommandResponse composite = new JsCompositeCommandResponse();
          for (JsCommandResponse script : startScripts) {
            composite.addCommand(script);
          }
          writer.write("<script type=\"text/javascript\">\n");
          writer.write(composite.getScript().replace("</", "<\\/"));
          writer.write("</script>\n");
        }
        writer.flush();
      }
    };
  }

  /**
   * Handles an event the page sent: runs the handlers registered for the event path and answers
   * with the scripts they queued, together with those queued for the page since its last request.
   */
  public ResponseAction handleEvent(final String eventPath) {
    if (rootComponent == null) {
      return ResponseFactory.getInstance().getNotFoundResponse("Page has no components");
    }
    BaseApplication.setCurrentActionName(getActionName());
    StoreSessions.run(transactional, false, new Runnable() {
      public void run() {
        boolean found = rootComponent.dispatchEvent(eventPath);
        if (!found && log.isDebugEnabled()) {
          log.debug("No handler for event [" + eventPath + "] in window [" + getWindowId() + "]");
        }
      }
    });
    return pendingScripts();
  }

  /**
   * Answers with the scripts queued for the page since its last request.
   */
  public JsCompositeCommandResponse pendingScripts() {
    JsCompositeCommandResponse composite = BaseApplication.getCompositeCommand();
    if (rootComponent != null) {
      List<JsCommandResponse> queued = new ArrayList<JsCommandResponse>();
      rootComponent.collectCommandResponses(queued);
      for (JsCommandResponse script : queued) {
        composite.addCommand(script);
      }
    }
    return composite;
  }

  /**
   * Ends the page: every component is destroyed.
   */
  public void close() {
    if (rootComponent != null) {
      rootComponent.destroy();
      rootComponent = null;
    }
  }
}
