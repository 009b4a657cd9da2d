/*
 * Creates OneLineIssuePriority_HtmlTemplateComponent instances, either with the default ref name
 * and no parent, or attached to a parent under a given name with the given parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds OneLineIssuePriority components.
 */
public class OneLineIssuePriority_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new OneLineIssuePriority_HtmlTemplateComponent();
  }

  /**
   * The arguments pass unchanged to the (parent, refName, params) constructor, which leaves the
   * controller null.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new OneLineIssuePriority_HtmlTemplateComponent(parent, name, params);
  }
}
