/*
 * Supplies NewIssue_RootHtmlTemplateComponent instances through ITemplateFactory. The no-argument
 * create builds a bare component, and the three-argument create binds it to a parent component, a
 * template name and a parameter map.
 */
package jetbrains.charisma.smartui.newIssueRoot;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewIssue_RootHtmlTemplateFactory implements ITemplateFactory {
  public NewIssue_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NewIssue_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    return new NewIssue_RootHtmlTemplateComponent(templateComponent, templateName, templateParameters);
  }
}
