/*
 * Creates ConfirmCloseDialog template components: the no-argument create uses the default template
 * name, and the three-argument create passes the parent, name and parameters straight through.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ConfirmCloseDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ConfirmCloseDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ConfirmCloseDialog_HtmlTemplateComponent(parent, name, params);
  }
}
