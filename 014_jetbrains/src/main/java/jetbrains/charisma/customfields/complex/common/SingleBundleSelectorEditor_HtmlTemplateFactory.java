package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds SingleBundleSelectorEditor components.
 */
public class SingleBundleSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SingleBundleSelectorEditor_HtmlTemplateComponent(null, null, "SingleBundleSelectorEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleBundleSelectorEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
