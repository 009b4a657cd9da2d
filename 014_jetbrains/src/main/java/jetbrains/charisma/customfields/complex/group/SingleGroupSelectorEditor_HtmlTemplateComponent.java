package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.FieldEditorComponent;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of single-group fields: one of the user groups.
 */
public class SingleGroupSelectorEditor_HtmlTemplateComponent extends FieldEditorComponent {
  private SingleGroupFieldWrapper wrapper;

  public SingleGroupSelectorEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  protected void onEnter() {
    super.onEnter();
    wrapper = (SingleGroupFieldWrapper) type.getFieldWrapper(issue, field);
  }

  /**
   * One of the groups, by its entity string.
   */
  protected Object parse(String text) {
    Entity value = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>fromString(text, Entity.class.getName());
    return value != null && QueryOperations.contains(wrapper.getPossibleValues(), value) ? value : null;
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    renderSelect(builderContext, inputName, wrapper.getPossibleValues(), (Entity) getValue(), onChange, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity value) {
        return groupName(value);
      }
    });
  }

  /**
   * The name of the group, as the group fields show it (GroupFieldValueRenderer).
   */
  static String groupName(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }
}
