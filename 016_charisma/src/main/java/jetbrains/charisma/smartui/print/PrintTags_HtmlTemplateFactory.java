/*
 * Creates tag-list components, either unparented with the default name "PrintTags" or under a
 * given parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds PrintTags components.
 */
public class PrintTags_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintTags_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintTags_HtmlTemplateComponent(parent, name, params);
  }
}
