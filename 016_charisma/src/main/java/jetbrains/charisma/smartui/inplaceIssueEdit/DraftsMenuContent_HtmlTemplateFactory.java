/*
 * Template factory that returns DraftsMenuContent components, either standalone or attached to a
 * parent under a given name with given parameters.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

@SuppressWarnings("unused")
public class DraftsMenuContent_HtmlTemplateFactory implements ITemplateFactory {

  public DraftsMenuContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new DraftsMenuContent_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameters go straight to the matching component constructor; the created
   * component has no action controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DraftsMenuContent_HtmlTemplateComponent(parent, name, params);
  }
}
