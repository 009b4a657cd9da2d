package jetbrains.charisma.customfields.simple.integer;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.FieldEditorComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of integer fields: a whole number.
 */
public class IntegerEditor_HtmlTemplateComponent extends FieldEditorComponent {
  public IntegerEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    Object value = getValue();
    renderTextInput(builderContext, "number", inputName, value == null ? null : String.valueOf(value), onChange);
  }
}
