/*
 * Creates IssueVoter_HtmlTemplateComponent instances for the template runtime, either standalone
 * under the template name IssueVoter or attached to a parent component with the given template
 * name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueVoter_HtmlTemplateFactory implements ITemplateFactory {

  public IssueVoter_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueVoter_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> params) {
    return new IssueVoter_HtmlTemplateComponent(parentTemplateComponent, templateName, params);
  }
}
