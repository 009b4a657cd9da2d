// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

import webr.framework.controller.BaseApplication;

/**
 * An input value that is written back when the page submits the input: the submitted strings
 * are kept, and the populator converts and stores them.
 */
public class BoundValue<T> extends InputValue<T> {
  private final ValuePopulator populator;
  private List<String> submitted = Collections.emptyList();
  private final List<EntityFieldHandler> fieldBindings = new ArrayList<EntityFieldHandler>();

  public BoundValue(T value, ValuePopulator populator) {
    super(value);
    this.populator = populator;
  }

  public static <T> BoundValue<T> create(T value, ValuePopulator populator) {
    return new BoundValue<T>(value, populator);
  }

  void populate(String[] values, final TemplateComponent component) {
    submitted = Arrays.asList(values);
    populator.populate(this, new ITemplateComponentProvider() {
      public TemplateComponent getCurrentTemplateComponent() {
        return component;
      }
    });
  }

  /**
   * The submitted value converted to the type; null when nothing was submitted.
   */
  public <V> V getParameterValue(Class<V> type) {
    String raw = submitted.isEmpty() ? null : submitted.get(0);
    return converter().<V>fromString(raw, type.getName());
  }

  /**
   * Every submitted value converted to the type.
   */
  public <V> Iterable<V> getParameterValues(Class<V> type) {
    List<V> result = new ArrayList<V>();
    TypeConvertManager converter = converter();
    for (String raw : submitted) {
      V value = converter.<V>fromString(raw, type.getName());
      if (value != null) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * Names the entity field the value was stored in, so that a validation error of that field can
   * be shown at this input.
   */
  public void addFieldBinding(EntityFieldHandler handler) {
    fieldBindings.add(handler);
  }

  public List<EntityFieldHandler> getFieldBindings() {
    return fieldBindings;
  }

  private static TypeConvertManager converter() {
    return BaseApplication.getCentralManager().getTypeConvertManager();
  }
}
