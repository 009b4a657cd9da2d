/*
 * Creates tree-view components, either unparented with the default name
 * "PrintIssuesContentTreeView" or under a parent with the given name and parameters. children uses
 * the parented form for each subtask.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds PrintIssuesContentTreeView components.
 */
public class PrintIssuesContentTreeView_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintIssuesContentTreeView_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintIssuesContentTreeView_HtmlTemplateComponent(parent, name, params);
  }
}
