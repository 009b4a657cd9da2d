/*
 * Builds the "Tag" page for a request. createAction turns the id value into an IdParameter named
 * "id" and returns a transactional Action. The Action's createTemplateComponent places a
 * Tag_RootHtmlTemplateComponent inside a SmartUI_LayoutComponent, with both sharing one
 * template-parameter map. The page is pushed onto the builder context for parameter filling and
 * the access check, and is popped only when access is granted and the layout is returned. On
 * denial, null is returned.
 */
package jetbrains.charisma.smartui.workspace;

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

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class Tag_RootHtmlTemplateController extends RootTemplateController {
  public Tag_RootHtmlTemplateController() {
    super("Tag");
  }
  
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("id", idParameterValue);
    // Passing true marks the action as transactional.
    return new Action(windowId, this, idParameter, true);
  }
  
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Tag", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }
    
    protected String[] getActionParameterNames() {
      // Accepted request parameter names; "id" is the one wrapped by createAction.
      return new String[] {"id", "p", "q"};
    }
    
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Tag";
      // Capitalizes the first character and keeps the rest, so "Tag" is unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout receives this map now, and the page component fills it further down.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new Tag_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout wraps the page component it will render.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      // Fills the shared map while the page component is current on the builder context.
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, the full request URL is recorded through the securityNavigator
      // bean, with "?query" added only when a query string is present, e.g. ".../tag" and "p=2"
      // give ".../tag?p=2".
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(BaseApplication.getRequest().getQueryString() == null ? "" : "?" + BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // Matches the push above on the granted path.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
