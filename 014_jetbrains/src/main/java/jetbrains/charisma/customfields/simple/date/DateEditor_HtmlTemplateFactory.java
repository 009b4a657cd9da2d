package jetbrains.charisma.customfields.simple.date;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds DateEditor components.
 */
public class DateEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DateEditor_HtmlTemplateComponent(null, null, "DateEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DateEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
