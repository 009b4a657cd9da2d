/*
 * Turns a request for the Workspace action into a redirect to the Dashboard template. The factory
 * builds an Action per request and binds the incoming id to the single parameter projectKey. On
 * entry, that value is converted as a string through the typeConvertManager bean and sent on as
 * the folderName query parameter, so a key such as ABC reaches Dashboard as folderName=ABC.
 */
package jetbrains.charisma.smartui.workspace;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class Workspace_DispatchAction extends ActionFactory {
  public Workspace_DispatchAction() {
    super("Workspace");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory factory, String idParameter) {
      super("dispatchAction", windowId, factory);
      setIdParameter(new IdParameter("projectKey", idParameter));
    }

    protected String[] getActionParameterNames() {
      return new String[]{"projectKey"};
    }

    protected ResponseAction doEnterAction() {
      // The same converter bean is looked up twice: once to read projectKey and once to encode the
      // outgoing query parameter.
      return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName", new QueryParameter[]{new QueryParameter("folderName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), "java.lang.String"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}));
    }
  }
}
