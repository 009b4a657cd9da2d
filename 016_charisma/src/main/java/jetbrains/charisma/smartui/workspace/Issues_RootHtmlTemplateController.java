/*
 * Builds the "Issues" root page. createAction makes a read-only action bound to a "folderId" id
 * parameter. When that action renders, it nests an Issues template component inside a SmartUI
 * layout component and fills the template parameters they share. It then checks access. On denial
 * it saves the requested URL with the security navigator and returns null; otherwise it returns
 * the layout component.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class Issues_RootHtmlTemplateController extends RootTemplateController {

  public Issues_RootHtmlTemplateController() {
    super("Issues");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The value handed in becomes the "folderId" id parameter, which is also the first of the
    // action parameter names below.
    IdParameter idParameter = new IdParameter("folderId", idParameterValue);
    Action result = new Action(windowId, this, idParameter, true);
    result.setReadonly(true);
    return result;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Issues", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These are the request parameter names this action accepts.
      return new String[]{"folderId", "q", "p", "f", "issueFolder"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Issues";
      // The first character is upper-cased and the rest is kept: "Issues" stays "Issues". This name is then
      // used as the current template name and the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This map is given to the layout here and filled by the template component later, so the
      // layout sees the values filled at that later step.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new Issues_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Layout and template link both ways: the template gets the layout in its constructor, and
      // the layout gets the template as its nested component here.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The template component is pushed before filling parameters and checking access, so both
      // run with it as the context's current component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        // Rebuilds the full address, for example a request URL with query "q=x" gives that URL
        // plus "?q=x".
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        // Null means no component is rendered for this request.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
