/*
 * Factory that creates EditIssue_HtmlTemplateComponent instances, either standalone or attached to
 * a parent with a name and parameters.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditIssue_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditIssue_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditIssue_HtmlTemplateComponent(parent, name, params);
  }
}
