package jetbrains.charisma.plugins;

import java.util.Iterator;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

/**
 * Renders the values of a multi-value field one by one with the renderer of a single value, in the
 * order that renderer gives them, separated by commas. No values at all render as the field's
 * empty-value text.
 */
public class MultyValueRenderer<T> extends FieldValueRenderer<Iterable<T>> {
  private final SortableValueRenderer<T> singleValueRenderer;

  public MultyValueRenderer(SortableValueRenderer<T> singleValueRenderer) {
    super(singleValueRenderer.nullValueText);
    this.singleValueRenderer = singleValueRenderer;
  }

  public String getPresentation(Iterable<T> values, DetalizationLevel level) {
    if (values == null || !values.iterator().hasNext()) {
      return nullValueText;
    }
    return renderValue(values, level);
  }

  public String renderValue(Iterable<T> values, DetalizationLevel level) {
    StringBuilder result = new StringBuilder();
    Iterator<T> it = singleValueRenderer.sort(values, level).iterator();
    while (it.hasNext()) {
      result.append(singleValueRenderer.getPresentation(it.next(), level));
      if (it.hasNext()) {
        result.append(", ");
      }
    }
    return result.toString();
  }
}
