/*
 * Factory for the similar-issues list component: the no-argument form uses the default template
 * name "SimilarIssuesList", the other attaches it under a parent with the given name and
 * parameters.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SimilarIssuesList_HtmlTemplateFactory implements ITemplateFactory {
  public SimilarIssuesList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SimilarIssuesList_HtmlTemplateComponent();
  }

  public TemplateComponent create(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parent, String name, java.util.Map<String, Object> params) {
    return new SimilarIssuesList_HtmlTemplateComponent(parent, name, params);
  }

}
