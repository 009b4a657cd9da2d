/*
 * Creates SelectAllIssues template components for the framework.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds SelectAllIssues components.
 */
public class SelectAllIssues_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectAllIssues_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, the reference name and the parameter map straight to the component's
   * constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectAllIssues_HtmlTemplateComponent(parent, name, params);
  }
}
