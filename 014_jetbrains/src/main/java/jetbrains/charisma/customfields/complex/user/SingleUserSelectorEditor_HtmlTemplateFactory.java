package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds SingleUserSelectorEditor components.
 */
public class SingleUserSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SingleUserSelectorEditor_HtmlTemplateComponent(null, null, "SingleUserSelectorEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleUserSelectorEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
