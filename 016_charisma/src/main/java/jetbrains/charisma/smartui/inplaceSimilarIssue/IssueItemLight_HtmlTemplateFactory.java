/*
 * Builds IssueItemLight_HtmlTemplateComponent instances: the no-argument create makes a standalone
 * component, and the three-argument create ties the new component to a parent under the given
 * template name and parameter map.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueItemLight_HtmlTemplateFactory implements ITemplateFactory {
  public IssueItemLight_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueItemLight_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueItemLight_HtmlTemplateComponent(parent, name, params);
  }
}
