/*
 * createAction turns a request's id value into an Action bound to the "issue" parameter. When the
 * framework asks the Action for its component, it builds the SmartUI layout and nests the page's
 * root component in it. It fills the root's parameters and checks the user's access. If access is
 * denied, it remembers the requested URL for the login and returns null; otherwise it returns the
 * layout, whose rendering writes the page around the root.
 */
package jetbrains.charisma.smartui.panel.attachment;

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

/**
 * Root controller of the "IssueImageAttachments" page, the image attachments of one issue (e.g.
 * /issueImageAttachments/<issue>). It wraps the root component in the SmartUI layout.
 */
public class IssueImageAttachments_RootHtmlTemplateController extends RootTemplateController {
  public IssueImageAttachments_RootHtmlTemplateController() {
    super("IssueImageAttachments");
  }

  /**
   * The id value is bound to "issue", the issue whose images are shown. The action runs in a
   * transaction and only reads.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    // The raw id value from the request is bound to the parameter named "issue", the same name
    // getActionParameterNames reports.
    IdParameter idParameter = new IdParameter("issue", idParameterValue);
    // The boolean argument is the constructor's transactional flag.
    Action result = new Action(windowId, this, idParameter, true);
    result.setReadonly(true);
    return result;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("IssueImageAttachments", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueImageAttachments";
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same, initially empty map is the layout's parameter map and is passed to the root's
      // fillTemplateParameters, so both refer to one map object.
      Map<String, Object> layoutParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, layoutParameters);
      // Layout and root are named before the root is filled, matching the names set in the builder
      // context.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new IssueImageAttachments_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root is the current template component while its parameters are filled and its access
      // is checked; it is popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(layoutParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        // The URL is saved so that the login brings the user back here.
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        // The query string is appended with "?" only when present, so the saved URL matches the
        // request, such as "…/issueImageAttachments/X?a=b".
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        // Null tells the caller that no component is rendered for this request.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
