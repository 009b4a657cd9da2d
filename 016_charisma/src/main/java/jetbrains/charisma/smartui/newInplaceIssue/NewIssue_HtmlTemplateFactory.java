/*
 * Supplies NewIssue_HtmlTemplateComponent instances to the template runtime through
 * ITemplateFactory. The no-argument create builds a bare component, and the three-argument create
 * attaches it to a parent component, a template name and a parameter map.
 */
package jetbrains.charisma.smartui.newInplaceIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewIssue_HtmlTemplateFactory implements ITemplateFactory {
  public NewIssue_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NewIssue_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    return new NewIssue_HtmlTemplateComponent(templateComponent, templateName, templateParameters);
  }
}
