/*
 * Creates `IssueTabs` template components. The no-argument form creates a root component; the
 * other form creates one under a given parent, with the ref name as its template name and the
 * given parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueTabs_HtmlTemplateFactory implements ITemplateFactory {
  public IssueTabs_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueTabs_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new IssueTabs_HtmlTemplateComponent(parent, refName, params);
  }
}
