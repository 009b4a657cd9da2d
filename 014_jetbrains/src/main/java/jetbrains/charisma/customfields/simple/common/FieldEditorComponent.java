package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of one custom field of an issue that the field types name (TextEditor, DateEditor,
 * ...): the field's name and value, and, when the user may change it, an input whose change sets
 * the value ("change" event; an empty input clears it, text that is no value of the field is
 * reported and changes nothing). Subclasses write the input and read the value from its text.
 * Parameters: "issue", "cf" (the project custom field), "fullScreen" (not read).
 */
public abstract class FieldEditorComponent extends TemplateComponent {
  protected Entity issue;
  protected Entity field;
  protected Entity prototype;
  protected CustomFieldType type;

  protected FieldEditorComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  protected void onEnter() {
    issue = (Entity) getTemplateParameters().get("issue");
    field = (Entity) getTemplateParameters().get("cf");
    prototype = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field);
    type = IssueRequestDataHolder.get().getCustomFieldType(field);
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_change")) {
      public void handle() {
        change((String) ControllerOperations.getEventParameter("__param__value", String.class));
      }

      public boolean isAllowed() {
        return isWriteAccessible();
      }
    });
  }

  public void change(String text) {
    String trimmed = text == null ? "" : text.trim();
    if (!write(trimmed)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FieldEditor.Not_a_value_of_{0}_{1}", getFieldName(), trimmed)));
      return;
    }
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Sets the value the text stands for (none for an empty text); false when it stands for none.
   */
  protected boolean write(String text) {
    Object value;
    try {
      value = text.length() == 0 ? null : parse(text);
    } catch (IllegalArgumentException e) {
      return false;
    }
    if (value == null && text.length() > 0) {
      return false;
    }
    type.setValue(issue, prototype, value);
    return true;
  }

  public boolean isWriteAccessible() {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(issue, field);
  }

  protected Object getValue() {
    return type.getValue(issue, prototype);
  }

  protected String getFieldName() {
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  /**
   * The value of the field the text stands for, as the field type reads it; null or
   * IllegalArgumentException when it stands for none.
   */
  protected Object parse(String text) {
    return type.createValueFromString(text);
  }

  /**
   * The script that reads the text of the input for the change event.
   */
  protected String valueScript() {
    return "this.value";
  }

  /**
   * Writes the input; onChange is the script that sends its value (see valueScript).
   */
  protected abstract void renderInput(TBuilderContext builderContext, String inputName, String onChange);

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = builderContext.checkId("id", new Object[]{getFullLabeledInputName("editor")});
    setRefreshElementId(elementId);
    String presentation = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getPresentation(getValue());
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(elementId));
    builderContext.append("\" class=\"regCC field-editor\" title=\"");
    builderContext.append(HtmlStringUtil.html(getFieldName() + ": " + presentation));
    builderContext.append("\">");
    if (isWriteAccessible()) {
      renderInput(builderContext, getFullLabeledInputName("value"), "webr.event(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_change")) + "\", {__param__value: " + valueScript() + "});");
    } else {
      builderContext.append("<span class=\"attribute disabled\">");
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.append("</span>");
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * An input of the type with the text as its value.
   */
  protected static void renderTextInput(TBuilderContext builderContext, String inputType, String inputName, String text, String onChange) {
    builderContext.append("<input type=\"");
    builderContext.append(inputType);
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(inputName));
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(text == null ? "" : text));
    builderContext.append("\" onchange=\"");
    builderContext.append(HtmlStringUtil.html(onChange));
    builderContext.append("\"/>");
  }

  /**
   * A select of the values (by their entity string, shown by their presentation), with an empty
   * option for no value.
   */
  protected static void renderSelect(TBuilderContext builderContext, String inputName, Iterable<Entity> values, Entity selected, String onChange, _FunctionTypes._return_P1_E0<String, Entity> presentation) {
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    builderContext.append("<select name=\"");
    builderContext.append(HtmlStringUtil.html(inputName));
    builderContext.append("\" onchange=\"");
    builderContext.append(HtmlStringUtil.html(onChange));
    builderContext.append("\"><option value=\"\"></option>");
    for (Entity value : values) {
      builderContext.append("<option value=\"");
      builderContext.append(HtmlStringUtil.html(converter.toString(value)));
      builderContext.append("\"");
      if (value.equals(selected)) {
        builderContext.append(" selected=\"selected\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(presentation.invoke(value)));
      builderContext.append("</option>");
    }
    builderContext.append("</select>");
  }
}
