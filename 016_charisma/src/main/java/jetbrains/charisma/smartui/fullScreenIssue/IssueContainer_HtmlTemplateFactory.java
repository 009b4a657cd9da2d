/*
 * Factory for the issue container component. create() builds a default instance, and
 * create(parent, name, params) forwards those values to the matching constructor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueContainer_HtmlTemplateFactory implements ITemplateFactory {
  public IssueContainer_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueContainer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueContainer_HtmlTemplateComponent(parent, name, params);
  }
}
