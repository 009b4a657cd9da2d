/*
 * Creates IssuePermittedGroupIcon_HtmlTemplateComponent instances for the template runtime, either
 * through the component's no-argument constructor or attached to a parent under a given name with
 * parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds IssuePermittedGroupIcon components.
 */
public class IssuePermittedGroupIcon_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssuePermittedGroupIcon_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameter map are handed unchanged to the component constructor, and
   * nothing is checked here.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssuePermittedGroupIcon_HtmlTemplateComponent(parent, name, params);
  }
}
