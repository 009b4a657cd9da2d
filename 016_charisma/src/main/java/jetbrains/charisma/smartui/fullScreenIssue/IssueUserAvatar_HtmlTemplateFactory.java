/*
 * Creates IssueUserAvatar_HtmlTemplateComponent instances for the template runtime, either through
 * the component's no-argument constructor or attached to a given parent component with a template
 * name and a parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueUserAvatar_HtmlTemplateFactory implements ITemplateFactory {

  public IssueUserAvatar_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueUserAvatar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> params) {
    return new IssueUserAvatar_HtmlTemplateComponent(parentTemplateComponent, templateName, params);
  }
}
