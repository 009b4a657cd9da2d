/*
 * Implements ITemplateFactory by constructing IssueImageAttachments_RootHtmlTemplateComponent,
 * either standalone or bound to a parent component, a reference name and a parameter map.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates IssueImageAttachments_RootHtmlTemplateComponent instances.
 */
public class IssueImageAttachments_RootHtmlTemplateFactory implements ITemplateFactory {
  /**
   * Each call builds a new component, so no instance is shared between callers.
   */
  public TemplateComponent create() {
    return new IssueImageAttachments_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueImageAttachments_RootHtmlTemplateComponent(parent, name, params);
  }
}
