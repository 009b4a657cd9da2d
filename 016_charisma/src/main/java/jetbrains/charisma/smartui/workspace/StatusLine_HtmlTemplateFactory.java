/*
 * Each create call returns a new StatusLine_HtmlTemplateComponent; no instance is cached or shared
 * between calls.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds StatusLine components.
 */
public class StatusLine_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new StatusLine_HtmlTemplateComponent();
  }

  /**
   * Parent, name and params go to the component's constructor unchanged.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new StatusLine_HtmlTemplateComponent(parent, name, params);
  }
}
