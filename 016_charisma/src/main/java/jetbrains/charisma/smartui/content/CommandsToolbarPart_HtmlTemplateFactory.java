/*
 * Makes CommandsToolbarPart_HtmlTemplateComponent instances: create() gives a root one, and the
 * three-argument create attaches the new component to a parent under the given name with those
 * parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds CommandsToolbarPart components.
 */
public class CommandsToolbarPart_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommandsToolbarPart_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandsToolbarPart_HtmlTemplateComponent(parent, name, params);
  }
}
