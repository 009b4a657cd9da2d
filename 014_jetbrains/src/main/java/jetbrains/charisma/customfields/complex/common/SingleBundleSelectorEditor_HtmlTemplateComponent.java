package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.FieldEditorComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of single-value bundle fields (enum, state, version, owned field): one of the bundle's elements.
 */
public class SingleBundleSelectorEditor_HtmlTemplateComponent extends FieldEditorComponent {
  private SingleBundleFieldWrapper<Entity> wrapper;

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  protected void onEnter() {
    super.onEnter();
    wrapper = (SingleBundleFieldWrapper<Entity>) type.getFieldWrapper(issue, field);
  }

  /**
   * One of the values the field may take, by its entity string.
   */
  protected Object parse(String text) {
    Entity value = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>fromString(text, Entity.class.getName());
    return value != null && QueryOperations.contains(wrapper.getPossibleValues(), value) ? value : null;
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    renderSelect(builderContext, inputName, wrapper.getPossibleValues(), (Entity) getValue(), onChange, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity value) {
        return ((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getPresentation(value);
      }
    });
  }
}
