/*
 * Supplies InitCommonControllerCommandFields components to the template runtime. The no-argument
 * method makes a standalone one, and the other attaches one to a parent under a name with its
 * parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds InitCommonControllerCommandFields components.
 */
public class InitCommonControllerCommandFields_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new InitCommonControllerCommandFields_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new InitCommonControllerCommandFields_HtmlTemplateComponent(parent, name, params);
  }
}
