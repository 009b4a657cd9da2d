/*
 * Creates IssueId components, either with no parent under the template's own name or under a
 * parent with a ref name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds IssueId components.
 */
public class IssueId_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueId_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and params on unchanged.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueId_HtmlTemplateComponent(parent, name, params);
  }
}
