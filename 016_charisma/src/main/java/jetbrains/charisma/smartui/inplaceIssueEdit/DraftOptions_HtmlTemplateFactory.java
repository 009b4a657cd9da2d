/*
 * Template factory that returns DraftOptions components, either standalone or attached to a parent
 * under a given name with given parameters.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

@SuppressWarnings("unused")
public class DraftOptions_HtmlTemplateFactory implements ITemplateFactory {

  public DraftOptions_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new DraftOptions_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameters go straight to the matching component constructor, with no
   * action controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DraftOptions_HtmlTemplateComponent(parent, name, params);
  }
}
