package jetbrains.charisma.smartui.login;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.welcomeScreen.DashboardLayout_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Root controller of the "Login" page (/login), where the pages, the old REST API and the logout
 * send a user who is not logged in (securityNavigator's login template). Anybody may open it.
 */
public class Login_RootHtmlTemplateController extends RootTemplateController {
  public Login_RootHtmlTemplateController() {
    super("Login");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    Action result = new Action(windowId, this);
    result.setReadonly(true);
    return result;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory) {
      super("Login", windowId, actionFactory, true);
    }

    protected String[] getActionParameterNames() {
      return new String[0];
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Login";
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> layoutParameters = new HashMap<String, Object>();
      LayoutComponent layoutComponent = new DashboardLayout_LayoutComponent(this, layoutParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("DashboardLayout");
      TemplateComponent templateComponent = new Login_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(layoutParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
