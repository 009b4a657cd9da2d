/*
 * Makes IssueItem_HtmlTemplateComponent instances for the runtime: create() gives one without a
 * parent, and the other create attaches it to a parent by name with those parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds IssueItem components.
 */
public class IssueItem_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueItem_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueItem_HtmlTemplateComponent(parent, name, params);
  }
}
