/*
 * Creates Watches_HtmlTemplateComponent instances for the template runtime, either standalone or
 * attached to a parent under a reference name with the given parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds Watches components.
 */
public class Watches_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Watches_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Watches_HtmlTemplateComponent(parent, name, params);
  }
}
