/*
 * Creates SimilarIssues template components, either standalone with the default ref name or
 * attached to a given parent with a ref name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SimilarIssues_HtmlTemplateFactory implements ITemplateFactory {
  public SimilarIssues_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SimilarIssues_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new SimilarIssues_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
