/*
 * Creates ToolbarSearchLink template components, either standalone with the default ref name or
 * attached to a given parent with a ref name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ToolbarSearchLink_HtmlTemplateFactory implements ITemplateFactory {
  public ToolbarSearchLink_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ToolbarSearchLink_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new ToolbarSearchLink_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
