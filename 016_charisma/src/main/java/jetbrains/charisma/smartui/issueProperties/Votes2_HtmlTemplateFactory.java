/*
 * Creates Votes2 template components for the template runtime, either with defaults or with a
 * given parent, name and parameter map.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Votes2_HtmlTemplateFactory implements ITemplateFactory {

  /**
   * Uses the no-argument constructor, so the component is named "Votes2" and has no parent or
   * controller.
   */
  public TemplateComponent create() {
    return new Votes2_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Votes2_HtmlTemplateComponent(parent, name, params);
  }
}
