/*
 * Creates IssueContent components: create() gives a root instance named "IssueContent" with no
 * parent or controller, and the other create attaches one under a parent with a given name and
 * parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueContent_HtmlTemplateComponent(parent, name, params);
  }
}
