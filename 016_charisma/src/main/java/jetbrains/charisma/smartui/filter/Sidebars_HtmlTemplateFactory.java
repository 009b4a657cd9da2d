/*
 * Creates Sidebars components, either standalone under the default name or attached to a parent.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds Sidebars components.
 */
public class Sidebars_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Sidebars_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and parameters straight to the matching constructor, with a null
   * controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Sidebars_HtmlTemplateComponent(parent, name, params);
  }
}
