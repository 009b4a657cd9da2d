/*
 * Factory for the boards title component. create() uses the default template name
 * "IssueBoardsTitle" with no parent. The three-argument create forwards parent, name and
 * parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueBoardsTitle_HtmlTemplateFactory implements ITemplateFactory {
  public IssueBoardsTitle_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueBoardsTitle_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueBoardsTitle_HtmlTemplateComponent(parent, name, params);
  }
}
