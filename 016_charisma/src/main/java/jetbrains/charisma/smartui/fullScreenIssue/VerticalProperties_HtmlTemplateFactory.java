/*
 * Factory that gives the template runtime new VerticalProperties_HtmlTemplateComponent instances,
 * either standalone with no arguments or attached to a parent with a reference name and a
 * parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VerticalProperties_HtmlTemplateFactory implements ITemplateFactory {
  public VerticalProperties_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new VerticalProperties_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new VerticalProperties_HtmlTemplateComponent(parent, refName, params);
  }
}
