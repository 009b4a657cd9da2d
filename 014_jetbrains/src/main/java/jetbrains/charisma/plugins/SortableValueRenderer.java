package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

/**
 * Renders the values of a field that can hold several, and puts them in the order the field shows
 * them.
 */
public abstract class SortableValueRenderer<T> extends FieldValueRenderer<T> {

  public SortableValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  /**
   * The values in the field's own order.
   */
  protected abstract Iterable<T> sort(Iterable<T> values);

  /**
   * Whether ordering the values by the names wrapValuesForEagerSort gives them yields the same
   * order at this level, so they can be sorted in memory. No by default.
   */
  protected boolean isEagerSortSupported(DetalizationLevel level) {
    return false;
  }

  /**
   * Each value with the name it is sorted by in memory.
   */
  protected abstract List<NamedEntity<T>> wrapValuesForEagerSort(Iterable<T> values);

  /**
   * The values in the order they are shown at the given level: sorted in memory by name where
   * that is supported, else in the field's own order.
   */
  public Iterable<T> sort(Iterable<T> values, DetalizationLevel level) {
    if (!isEagerSortSupported(level)) {
      return sort(values);
    }
    List<NamedEntity<T>> named = new ArrayList<NamedEntity<T>>(wrapValuesForEagerSort(values));
    Collections.sort(named, new Comparator<NamedEntity<T>>() {
      public int compare(NamedEntity<T> a, NamedEntity<T> b) {
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        return nameA.compareTo(nameB);
      }
    });
    List<T> result = new ArrayList<T>(named.size());
    for (NamedEntity<T> value : named) {
      result.add(value.getEntity());
    }
    return result;
  }
}
