/*
 * Serves the "NewIssue" page inside the dashboard layout. createAction builds a transactional
 * Action, and the Action's createTemplateComponent puts the page component inside a
 * DashboardLayout layout component. It fills the page's parameters and then checks access. If
 * access is denied, it stores the requested URL through the securityNavigator bean and returns
 * null; otherwise it returns the layout.
 */
package jetbrains.charisma.smartui.newIssueRoot;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.welcomeScreen.DashboardLayout_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang3.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class NewIssue_RootHtmlTemplateController extends RootTemplateController {
  public NewIssue_RootHtmlTemplateController() {
    super("NewIssue");
  }

  public ActionController createAction(final String idParameterValue, final String windowId) {
    // The id parameter value is ignored, so every action gets a null id parameter.
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("NewIssue", windowId, actionFactory, transactional);

      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These are the request parameter names the action accepts.
      return new String[]{"project", "summary", "description", "clearDraft", "draftId"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "NewIssue";
      // Upper-cases the first character and keeps the rest, so "NewIssue" stays "NewIssue".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> layoutParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new DashboardLayout_LayoutComponent(this, layoutParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("DashboardLayout");

      TemplateComponent templateComponent = new NewIssue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the layout to the page, so the page is nested inside the layout.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component stays current in the builder context while its parameters are filled and
      // access is checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(layoutParameters, builderContext);

      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // Stores the full URL, with "?" and the query string when one exists, for example
        // ".../new?project=A".
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(BaseApplication.getRequest().getQueryString() == null ? "" : "?" + BaseApplication.getRequest().getQueryString()).toString());
        return null;
      } else {
        // The component is popped only on this path, and the layout that wraps the page is
        // returned.
        builderContext.popCurrentTemplateComponent();
        return layoutComponent;
      }
    }
  }
}
