/*
 * Creates Searches template components for the template runtime: a standalone one when called
 * without arguments, or one attached to a parent under a reference name with the given parameters.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds Searches components.
 */
public class Searches_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Searches_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Searches_HtmlTemplateComponent(parent, name, params);
  }
}
