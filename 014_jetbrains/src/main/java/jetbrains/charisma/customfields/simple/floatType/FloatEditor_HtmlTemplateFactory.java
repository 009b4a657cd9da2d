package jetbrains.charisma.customfields.simple.floatType;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds FloatEditor components.
 */
public class FloatEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FloatEditor_HtmlTemplateComponent(null, null, "FloatEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FloatEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
