/*
 * Creates IssueSummary_HtmlTemplateComponent instances, either through the component's no-argument
 * constructor or attached to a parent under a given name with a parameter map.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds IssueSummary components.
 */
public class IssueSummary_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueSummary_HtmlTemplateComponent();
  }

  /**
   * The arguments go straight to the three-argument component constructor and are not checked or
   * changed here.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueSummary_HtmlTemplateComponent(parent, name, params);
  }
}
