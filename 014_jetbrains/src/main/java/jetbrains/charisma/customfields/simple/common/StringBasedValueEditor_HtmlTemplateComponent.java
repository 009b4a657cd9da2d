package jetbrains.charisma.customfields.simple.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of fields whose wrapper reads the value from text (date and time fields): the value as the field shows it.
 */
public class StringBasedValueEditor_HtmlTemplateComponent extends FieldEditorComponent {
  public StringBasedValueEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  private StringBasedFieldWrapper<?> wrapper;

  protected void onEnter() {
    super.onEnter();
    wrapper = (StringBasedFieldWrapper<?>) type.getFieldWrapper(issue, field);
  }

  /**
   * The wrapper reads the text itself.
   */
  protected boolean write(String text) {
    try {
      wrapper.setValueString(text.length() == 0 ? null : text);
      return true;
    } catch (ValueParseException e) {
      return false;
    }
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    renderTextInput(builderContext, "text", inputName, getValue() == null ? null : wrapper.getPresentation(), onChange);
  }
}
