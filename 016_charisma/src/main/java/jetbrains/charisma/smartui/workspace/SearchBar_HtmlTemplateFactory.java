/*
 * Supplies SearchBar components to the template runtime, either standalone or attached to a parent
 * under a reference name with the given parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds SearchBar components.
 */
public class SearchBar_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SearchBar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SearchBar_HtmlTemplateComponent(parent, name, params);
  }
}
