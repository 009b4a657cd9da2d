package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds MultiUserSelectorEditor components.
 */
public class MultiUserSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MultiUserSelectorEditor_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultiUserSelectorEditor_HtmlTemplateComponent(parent, name, params);
  }
}
