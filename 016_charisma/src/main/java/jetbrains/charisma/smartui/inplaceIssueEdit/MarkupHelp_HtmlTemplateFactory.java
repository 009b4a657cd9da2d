/*
 * Template factory for the markup help component. create() uses the default "MarkupHelp" name, and
 * the other create passes the parent, name and parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MarkupHelp_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MarkupHelp_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MarkupHelp_HtmlTemplateComponent(parent, name, params);
  }
}
