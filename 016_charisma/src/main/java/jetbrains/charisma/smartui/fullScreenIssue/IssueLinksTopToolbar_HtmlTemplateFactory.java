/*
 * Creates `IssueLinksTopToolbar` components for the template runtime. The no-argument `create`
 * gives a root component named "IssueLinksTopToolbar", and the other `create` gives a child whose
 * template name is the given ref name.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueLinksTopToolbar_HtmlTemplateFactory implements ITemplateFactory {
  public IssueLinksTopToolbar_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueLinksTopToolbar_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, ref name and parameters straight to the matching three-argument
   * constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new IssueLinksTopToolbar_HtmlTemplateComponent(parent, refName, params);
  }
}
