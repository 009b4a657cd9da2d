package jetbrains.charisma.customfields.simple.string;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Builds TextEditor components.
 */
public class TextEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TextEditor_HtmlTemplateComponent(null, null, "TextEditor", null);
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TextEditor_HtmlTemplateComponent(null, parent, name, params);
  }
}
