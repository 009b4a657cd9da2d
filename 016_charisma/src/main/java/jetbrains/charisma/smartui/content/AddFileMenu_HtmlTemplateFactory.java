/*
 * Makes AddFileMenu_HtmlTemplateComponent instances: create() gives a parentless one, and the
 * other create attaches it to a parent under the given name with those parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds AddFileMenu components.
 */
public class AddFileMenu_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AddFileMenu_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AddFileMenu_HtmlTemplateComponent(parent, name, params);
  }
}
