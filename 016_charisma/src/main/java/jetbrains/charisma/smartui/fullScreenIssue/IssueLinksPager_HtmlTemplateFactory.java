/*
 * Creates IssueLinksPager components, either standalone under the default template name or
 * attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueLinksPager_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueLinksPager_HtmlTemplateComponent();
  }

  /**
   * Delegates to the parent-name-parameters constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueLinksPager_HtmlTemplateComponent(parent, name, params);
  }
}
