/*
 * Creates the property table component in one of two ways: with no parent and the default name
 * "PrintIssueProperties", or under a given parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds PrintIssueProperties components.
 */
public class PrintIssueProperties_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintIssueProperties_HtmlTemplateComponent();
  }

  /**
   * The controller is left null; the component is reached only through its parent.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintIssueProperties_HtmlTemplateComponent(parent, name, params);
  }
}
