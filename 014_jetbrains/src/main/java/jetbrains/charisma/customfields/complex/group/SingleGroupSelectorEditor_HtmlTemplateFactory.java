package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds SingleGroupSelectorEditor components.
 */
public class SingleGroupSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SingleGroupSelectorEditor_HtmlTemplateComponent(null, null, "SingleGroupSelectorEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleGroupSelectorEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
