/*
 * Supplies DropdownLink components to the template runtime, either on their own or attached to a
 * parent under a reference name with the given parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds DropdownLink components.
 */
public class DropdownLink_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DropdownLink_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DropdownLink_HtmlTemplateComponent(parent, name, params);
  }
}
