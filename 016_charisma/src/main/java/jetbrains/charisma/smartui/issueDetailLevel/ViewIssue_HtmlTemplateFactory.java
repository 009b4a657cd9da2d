/*
 * Creates ViewIssue_HtmlTemplateComponent instances, either with the "ViewIssue" ref name and no
 * parent, or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds ViewIssue components.
 */
public class ViewIssue_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ViewIssue_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewIssue_HtmlTemplateComponent(parent, name, params);
  }
}
