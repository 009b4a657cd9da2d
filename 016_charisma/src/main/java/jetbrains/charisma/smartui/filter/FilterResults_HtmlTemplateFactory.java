/*
 * Creates FilterResults components, either standalone under the default name or attached to a
 * parent.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds FilterResults components.
 */
public class FilterResults_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FilterResults_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and parameters straight to the matching constructor, with no controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FilterResults_HtmlTemplateComponent(parent, name, params);
  }
}
