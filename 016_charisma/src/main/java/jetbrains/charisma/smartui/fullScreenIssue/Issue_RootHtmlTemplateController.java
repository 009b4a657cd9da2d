/*
 * Builds the read-only "Issue" page: the controller creates an action tied to an issueId value,
 * and the action renders the Issue template inside the SmartUI layout. The action shares one
 * parameter map between the layout and the template component, fills it, then checks access. On
 * denied access it records the requested URL and returns null; otherwise it returns the layout as
 * the root component.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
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

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;
import org.apache.commons.lang.StringUtils;

public class Issue_RootHtmlTemplateController extends RootTemplateController {
  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value is stored under "issueId", the same name that heads the action's parameter
    // list.
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    // Passing true makes the action transactional; the next line then marks it read-only.
    Action result = new Action(windowId, this, idParameter, true);
    result.setReadonly(true);
    return result;
  }

  public Issue_RootHtmlTemplateController() {
    super("Issue");
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Issue", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"issueId", "projectKey", "query", "replyTo", "preventRedirect"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Issue";
      // The first character is upper-cased and the rest of the name is kept.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This one map goes to the layout now and is filled by fillTemplateParameters further down,
      // so the layout sees those values.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new Issue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout wraps the issue template, so it must know its nested component before
      // rendering.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed so that filling parameters and the access check run with this component as current.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(BaseApplication.getRequest().getQueryString() == null ? "" : "?" + BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the issue template, is the outer component the caller renders.
      return layoutComponent;
    }
  }
}
