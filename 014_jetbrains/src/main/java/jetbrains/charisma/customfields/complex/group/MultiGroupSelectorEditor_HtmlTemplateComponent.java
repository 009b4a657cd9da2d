package jetbrains.charisma.customfields.complex.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.common.FieldEditorComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of multi-group fields: any of the user groups, chosen in a multiple select; the
 * change sends the selected groups' entity strings separated by spaces.
 */
public class MultiGroupSelectorEditor_HtmlTemplateComponent extends FieldEditorComponent {
  private MultiGroupFieldWrapper wrapper;

  public MultiGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  protected void onEnter() {
    super.onEnter();
    wrapper = (MultiGroupFieldWrapper) type.getFieldWrapper(issue, field);
  }

  protected String valueScript() {
    return "Array.prototype.map.call(this.selectedOptions, function (o) { return o.value; }).join(' ')";
  }

  /**
   * The groups of the entity strings; null when one of them is no group.
   */
  protected Object parse(String text) {
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    List<Entity> groups = new ArrayList<Entity>();
    for (String id : text.split("\\s+")) {
      Entity value = converter.<Entity>fromString(id, Entity.class.getName());
      if (value == null || !QueryOperations.contains(wrapper.getPossibleValues(), value)) {
        return null;
      }
      groups.add(value);
    }
    return groups;
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    Iterable<Entity> value = wrapper.getValue();
    builderContext.append("<select multiple=\"multiple\" name=\"");
    builderContext.append(HtmlStringUtil.html(inputName));
    builderContext.append("\" onchange=\"");
    builderContext.append(HtmlStringUtil.html(onChange));
    builderContext.append("\">");
    for (Entity group : wrapper.getPossibleValues()) {
      builderContext.append("<option value=\"");
      builderContext.append(HtmlStringUtil.html(converter.toString(group)));
      builderContext.append("\"");
      if (value != null && QueryOperations.contains(value, group)) {
        builderContext.append(" selected=\"selected\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(SingleGroupSelectorEditor_HtmlTemplateComponent.groupName(group)));
      builderContext.append("</option>");
    }
    builderContext.append("</select>");
  }
}
