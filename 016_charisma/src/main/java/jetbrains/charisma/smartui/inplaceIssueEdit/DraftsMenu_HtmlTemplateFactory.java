/*
 * Factory that builds DraftsMenu_HtmlTemplateComponent, either standalone with its default name or
 * attached to a parent under a given name with parameters.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DraftsMenu_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DraftsMenu_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DraftsMenu_HtmlTemplateComponent(parent, name, params);
  }
}
