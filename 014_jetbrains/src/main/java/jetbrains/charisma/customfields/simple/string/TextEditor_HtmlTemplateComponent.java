package jetbrains.charisma.customfields.simple.string;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.FieldEditorComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of string and text fields: the text as it is.
 */
public class TextEditor_HtmlTemplateComponent extends FieldEditorComponent {
  public TextEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    renderTextInput(builderContext, "text", inputName, (String) getValue(), onChange);
  }
}
