package jetbrains.charisma.customfields.simple.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds StringBasedValueEditor components.
 */
public class StringBasedValueEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new StringBasedValueEditor_HtmlTemplateComponent(null, null, "StringBasedValueEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new StringBasedValueEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
