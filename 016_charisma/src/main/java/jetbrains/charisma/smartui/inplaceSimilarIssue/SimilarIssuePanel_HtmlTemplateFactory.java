/*
 * Builds SimilarIssuePanel_HtmlTemplateComponent instances: the no-argument create makes a
 * standalone panel named SimilarIssuePanel, and the three-argument create ties the panel to a
 * parent under the given name and parameters.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SimilarIssuePanel_HtmlTemplateFactory implements ITemplateFactory {
  public SimilarIssuePanel_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SimilarIssuePanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SimilarIssuePanel_HtmlTemplateComponent(parent, name, params);
  }
}
