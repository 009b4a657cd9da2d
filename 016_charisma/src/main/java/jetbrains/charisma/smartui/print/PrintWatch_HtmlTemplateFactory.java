/*
 * Creates star components, either unparented with the default name "PrintWatch" or under a given
 * parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds PrintWatch components.
 */
public class PrintWatch_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintWatch_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintWatch_HtmlTemplateComponent(parent, name, params);
  }
}
