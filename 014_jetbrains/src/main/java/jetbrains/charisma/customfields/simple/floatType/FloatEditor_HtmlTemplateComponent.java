package jetbrains.charisma.customfields.simple.floatType;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.FieldEditorComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of float fields: a number as the field type writes and reads it.
 */
public class FloatEditor_HtmlTemplateComponent extends FieldEditorComponent {
  public FloatEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    Object value = getValue();
    renderTextInput(builderContext, "text", inputName, value == null ? null : type.createStringFromValue(value), onChange);
  }
}
