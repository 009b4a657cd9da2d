/*
 * Creates IssueDescription template components for the template runtime. The no-argument form uses
 * the default "IssueDescription" name with no parent, and the other form passes on the parent,
 * template name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueDescription_HtmlTemplateFactory implements ITemplateFactory {
  
  public TemplateComponent create() {
    return new IssueDescription_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new IssueDescription_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
