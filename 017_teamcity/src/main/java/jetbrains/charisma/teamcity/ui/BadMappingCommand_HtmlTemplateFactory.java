/*
 * Creates BadMappingCommand_HtmlTemplateComponent instances for the template runtime, either
 * standalone with the default template name or attached to a given parent with a given name and
 * parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadMappingCommand_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BadMappingCommand_HtmlTemplateComponent();
  }

  /**
   * Delegates to the parent-and-name constructor, so the new component has no action controller of
   * its own.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BadMappingCommand_HtmlTemplateComponent(parent, name, params);
  }

}
