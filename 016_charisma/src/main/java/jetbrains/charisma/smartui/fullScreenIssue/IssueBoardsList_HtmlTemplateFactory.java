/*
 * Factory for the boards list component. create() builds one with the default template name
 * "IssueBoardsList" and no parent. The three-argument create passes parent, name and parameters to
 * the matching constructor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueBoardsList_HtmlTemplateFactory implements ITemplateFactory {
  public IssueBoardsList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueBoardsList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueBoardsList_HtmlTemplateComponent(parent, name, params);
  }
}
