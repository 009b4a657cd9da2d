/*
 * Creates IssueCreateUpdateInfo components, either with no parent under the template's own name or
 * under a parent with a ref name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds IssueCreateUpdateInfo components.
 */
public class IssueCreateUpdateInfo_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueCreateUpdateInfo_HtmlTemplateComponent();
  }

  /**
   * Missing flags are filled in by the component's onEnter, not here.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueCreateUpdateInfo_HtmlTemplateComponent(parent, name, params);
  }
}
