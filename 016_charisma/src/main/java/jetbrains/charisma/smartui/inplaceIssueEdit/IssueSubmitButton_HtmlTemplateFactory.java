/*
 * Template factory for the issue submit button. The no-argument create uses the default template
 * name with no parameters, and the other create passes the parent, name and parameters through.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueSubmitButton_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueSubmitButton_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueSubmitButton_HtmlTemplateComponent(parent, name, params);
  }

}
