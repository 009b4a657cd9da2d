package jetbrains.charisma.smartui.layout;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * How a component sets up a child before building it: the child it had under the same reference
 * name is kept (with the new parameters), else the factory makes a new one; the child is then
 * registered under that name.
 */
public class ChildTemplates {
  private ChildTemplates() {
  }

  public static TemplateComponent child(TemplateComponent parent, TBuilderContext builderContext, String refName, Object callParam, Map<String, Object> params, ITemplateFactory factory) {
    TemplateComponent child = builderContext.getOldChildTemplateComponent(refName);
    if (child == null) {
      child = factory.create(parent, refName, params);
    } else {
      child.setTemplateParameters(params);
    }
    child.setRefName(refName);
    if (callParam != null) {
      child.setCallParam(callParam);
    }
    parent.addChildTemplateComponent(refName, child);
    return child;
  }

  /**
   * Sets up the child, then writes it (render) or only builds its subtree.
   */
  public static TemplateComponent build(TemplateComponent parent, TBuilderContext builderContext, String refName, Object callParam, Map<String, Object> params, ITemplateFactory factory, boolean render) {
    TemplateComponent child = child(parent, builderContext, refName, callParam, params, factory);
    if (render) {
      TemplateComponent.buildTemplateComponent(child, builderContext);
    } else {
      TemplateComponent.buildComponentTree(child, builderContext);
    }
    return child;
  }
}
