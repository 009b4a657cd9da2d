/*
 * Creates `IssueLinks` template components. It has a no-argument root form and a form that
 * attaches the new component to a parent, using the ref name as its template name and the given
 * parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueLinks_HtmlTemplateFactory implements ITemplateFactory {
  public IssueLinks_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueLinks_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new IssueLinks_HtmlTemplateComponent(parent, refName, params);
  }
}
