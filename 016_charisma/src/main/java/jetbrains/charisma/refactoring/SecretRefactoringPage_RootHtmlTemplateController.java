/*
 * Serves the SecretRefactoringPage root page: createAction returns an Action, and the Action
 * builds the component tree for a request. The page component is nested inside a SmartUI layout
 * component, and both share one parameter map that the page fills. The layout is returned for
 * rendering only when the page grants access. Otherwise the requested URL is handed to the
 * security navigator and null is returned.
 */
package jetbrains.charisma.refactoring;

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

public class SecretRefactoringPage_RootHtmlTemplateController extends RootTemplateController {

  public SecretRefactoringPage_RootHtmlTemplateController() {
    super("SecretRefactoringPage");
  }

  /**
   * actionId is ignored, so every action for this page gets no id parameter and runs
   * transactionally.
   */
  public ActionController createAction(String actionId, final String windowId) {
    final IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("SecretRefactoringPage", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String templateName = "SecretRefactoringPage";
      // Upper-cases the first character; "SecretRefactoringPage" already starts with a capital
      // letter, so the name stays the same.
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);
      builderContext.setCurrentTemplateName(templateName);
      // The layout receives this map before the root component fills it, so it sees the values
      // filled in later.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent lComp = new SmartUI_LayoutComponent(this, templateParameters);
      lComp.setRefName(lComp.getTemplateName());

      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent rootComponent = new SecretRefactoringPage_RootHtmlTemplateComponent(this, lComp, templateName, null);
      lComp.setNestedTemplateComponent(rootComponent);
      rootComponent.setRefName(templateName);
      // The root component is current on the context while it fills parameters and checks access;
      // it is popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(rootComponent);
      rootComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!rootComponent.hasAccess(builderContext)) {
        SecurityNavigator navigator = ((SecurityNavigator) (ServiceLocator.getBean("securityNavigator")));
        // Rebuilds the full URL, so /page with query a=1 becomes /page?a=1 before it is saved.
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        navigator.saveRequestedUrl(requestedUrl.toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return lComp;
    }
  }
}
