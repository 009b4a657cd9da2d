/*
 * Creates the content components that the tree view places under the name "c", either unparented
 * or under a given parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds PrintIssuesContent components.
 */
public class PrintIssuesContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintIssuesContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintIssuesContent_HtmlTemplateComponent(parent, name, params);
  }
}
