/*
 * Creates Visibility_HtmlTemplateComponent instances, either with the "Visibility" ref name and no
 * parent, or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds Visibility components.
 */
public class Visibility_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Visibility_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Visibility_HtmlTemplateComponent(parent, name, params);
  }
}
