// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

/**
 * One request to an action URL: it reads its parameters from the request and answers with a
 * response action.
 */
public abstract class ActionController {
  private final String actionName;
  private final String windowId;
  private final ActionFactory actionFactory;
  private IdParameter idParameter;
  private Map<String, Object> actionParameters;
  private boolean readonly;

  public ActionController(String actionName, String windowId, ActionFactory actionFactory) {
    this.actionName = actionName;
    this.windowId = windowId;
    this.actionFactory = actionFactory;
  }

  public String getActionName() {
    return actionName;
  }

  public String getWindowId() {
    return windowId;
  }

  public ActionFactory getActionFactory() {
    return actionFactory;
  }

  public IdParameter getIdParameter() {
    return idParameter;
  }

  public void setIdParameter(IdParameter idParameter) {
    this.idParameter = idParameter;
    actionParameters = null;
  }

  public boolean isReadonly() {
    return readonly;
  }

  public void setReadonly(boolean readonly) {
    this.readonly = readonly;
  }

  /**
   * The names of the request parameters this action reads.
   */
  protected String[] getActionParameterNames() {
    return new String[0];
  }

  /**
   * The raw string value of each parameter named by {@link #getActionParameterNames()}, from the
   * request; the id parameter comes from the URL path. Absent parameters are null.
   */
  public Map<String, Object> getActionParameters() {
    if (actionParameters == null) {
      Map<String, Object> result = new HashMap<String, Object>();
      HttpServletRequest request = BaseApplication.getRequest();
      for (String name : getActionParameterNames()) {
        result.put(name, request == null ? null : request.getParameter(name));
      }
      if (idParameter != null && (idParameter.getValue() != null || result.get(idParameter.getName()) == null)) {
        result.put(idParameter.getName(), idParameter.getValue());
      }
      actionParameters = result;
    }
    return actionParameters;
  }

  /**
   * Whether the current user may run the action. The base allows everybody.
   */
  public boolean hasAccess() {
    return true;
  }

  protected abstract ResponseAction doEnterAction();

  /**
   * Runs the action for the current request.
   */
  public ResponseAction enterAction() {
    BaseApplication.setCurrentActionName(actionName);
    return doEnterAction();
  }
}
