package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds MultiGroupSelectorEditor components.
 */
public class MultiGroupSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MultiGroupSelectorEditor_HtmlTemplateComponent(null, null, "MultiGroupSelectorEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultiGroupSelectorEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
