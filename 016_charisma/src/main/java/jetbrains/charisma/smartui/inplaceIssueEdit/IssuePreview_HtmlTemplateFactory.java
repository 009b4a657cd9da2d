/*
 * Factory producing IssuePreview_HtmlTemplateComponent instances, either standalone or as a named
 * child of a parent with given parameters.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuePreview_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssuePreview_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssuePreview_HtmlTemplateComponent(parent, name, params);
  }
}
