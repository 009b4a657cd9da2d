/*
 * Factory that builds EditIssueText_HtmlTemplateComponent, either standalone or under a parent
 * with a name and a parameter map.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditIssueText_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditIssueText_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditIssueText_HtmlTemplateComponent(parent, name, params);
  }
}
