/*
 * Makes Comments_HtmlTemplateComponent instances for the template runtime: create() gives one with
 * no parent, and the three-argument create ties it to a parent under the given name with those
 * parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds Comments components.
 */
public class Comments_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Comments_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Comments_HtmlTemplateComponent(parent, name, params);
  }
}
