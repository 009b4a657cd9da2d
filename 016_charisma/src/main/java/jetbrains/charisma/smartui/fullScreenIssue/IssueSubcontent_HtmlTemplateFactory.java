/*
 * Creates `IssueSubcontent` template components. The no-argument form creates a root component;
 * the other form passes the parent, ref name and parameters to the component's three-argument
 * constructor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueSubcontent_HtmlTemplateFactory implements ITemplateFactory {
  public IssueSubcontent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueSubcontent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new IssueSubcontent_HtmlTemplateComponent(parent, refName, params);
  }
}
