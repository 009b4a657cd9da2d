// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import webr.framework.runtime.response.ResponseAction;

/**
 * An action that answers on its own (a download, an export) once access is granted; a refused
 * user gets 403 Forbidden.
 */
public abstract class SimpleActionController extends ActionController {
  public SimpleActionController(String actionName, String windowId, ActionFactory actionFactory) {
    super(actionName, windowId, actionFactory);
  }

  protected abstract ResponseAction processSimpleAction();

  protected ResponseAction doEnterAction() {
    if (!hasAccess()) {
      return ResponseFactory.getInstance().getForbiddenResponse("Access denied");
    }
    return processSimpleAction();
  }
}
