/*
 * Builds FlipProperties template components: create() uses the default template name, while the
 * three-argument form wraps a given parent, name and parameters with no action controller.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FlipProperties_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FlipProperties_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FlipProperties_HtmlTemplateComponent(parent, name, params);
  }
}
