package jetbrains.charisma.customfields.simple.integer;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds IntegerEditor components.
 */
public class IntegerEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IntegerEditor_HtmlTemplateComponent(null, null, "IntegerEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IntegerEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
