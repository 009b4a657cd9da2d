/*
 * Serves the "AccessDenied" root page. createAction builds a transactional Action, and its
 * createTemplateComponent nests the access-denied component inside an Error layout. It fills the
 * shared parameter map while that component is current on the builder context, then returns the
 * layout as the root to render. allowAnonymous returns true, so visitors who are not logged in can
 * also reach the page.
 */
package jetbrains.charisma.errors;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import org.apache.commons.lang.StringUtils;

public class AccessDenied_RootHtmlTemplateController extends RootTemplateController {

  public AccessDenied_RootHtmlTemplateController() {
    super("AccessDenied");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter value passed in is not read, so the action always gets a null id parameter.
    IdParameter idParameter = null;
    return new AccessDenied_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("AccessDenied", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "AccessDenied";
      // Upper-cases the first character, so "accessDenied" would become "AccessDenied"; the
      // literal here already starts with a capital and stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map is handed to the layout and later filled by the nested component, so the
      // entries the component writes reach the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      // Passing null parameters with the controller set makes the component start from an empty
      // parameter map.
      TemplateComponent templateComponent = new AccessDenied_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push and pop must stay paired around the fill, so that getCurrentTemplateComponent
      // resolves to this component during it and the stack is left as it was found.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout is returned rather than the page component; it renders the page component
      // nested inside it.
      return layoutComponent;
    }

    public boolean allowAnonymous() {
      return true;
    }
  }
}
