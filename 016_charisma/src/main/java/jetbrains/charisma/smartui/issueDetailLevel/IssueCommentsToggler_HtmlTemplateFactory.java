/*
 * Creates IssueCommentsToggler components, either with no parent under the template's own name or
 * under a parent with a ref name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds IssueCommentsToggler components.
 */
public class IssueCommentsToggler_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueCommentsToggler_HtmlTemplateComponent();
  }

  /**
   * Missing defaults are filled in by the component's onEnter, not here.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueCommentsToggler_HtmlTemplateComponent(parent, name, params);
  }
}
