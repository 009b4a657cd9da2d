/*
 * Creates ByProperties components, either standalone under the default name or attached to a
 * parent.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds ByProperties components.
 */
public class ByProperties_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ByProperties_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and parameters straight to the matching constructor, leaving the
   * controller null.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ByProperties_HtmlTemplateComponent(parent, name, params);
  }
}
