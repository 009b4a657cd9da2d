/*
 * Tracks which values of each search field are ticked and turns that selection into a string.
 * setChecked and setAllChecked change the map of field to value set, then pass it with the stored
 * parse result to conjugate on the parseResultUtil bean, and return that call's result. A null map
 * means nothing is ticked: reset returns to that state, and the first check creates the map.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

import org.jetbrains.annotations.NotNull;

public class CheckedOptions {
  private IParseResult parseResult;
  private Map<IField, Set<IFieldValue>> checkedParams;

  public CheckedOptions(IParseResult parseResult) {
    this.parseResult = parseResult;
  }

  public void reset() {
    this.checkedParams = null;
  }

  public boolean isChecked(@NotNull IField field, @NotNull IFieldValue value) {
    boolean checked = false;
    if (checkedParams != null) {
      Set<IFieldValue> p = MapSequence.fromMap(checkedParams).get(field);
      if (p != null) {
        checked = SetSequence.fromSet(p).contains(value);
      }
    }
    return checked;
  }

  /**
   * Each param adds or removes the value from getFilterField under the field from getFilterGroup.
   * All params in one call go the same way, checked or unchecked, and the string is built once
   * after the loop.
   */
  public String setChecked(Iterable<FilterParam> filterParams, boolean checked) {
    for (FilterParam filterParam : Sequence.fromIterable(filterParams)) {
      if (checked) {
        check(filterParam.getFilterGroup(), filterParam.getFilterField());
      } else {
        uncheck(filterParam.getFilterGroup(), filterParam.getFilterField());
      }
    }
    return applyFilterParams();
  }

  private void check(@NotNull IField field, @NotNull IFieldValue value) {
    if (null == checkedParams) {
      checkedParams = MapSequence.fromMap(new HashMap<IField, Set<IFieldValue>>());
    }
    Set<IFieldValue> values = MapSequence.fromMap(checkedParams).get(field);
    if (values == null) {
      // The LinkedHashSet keeps values in the order they were first checked, and checking a value
      // again adds no duplicate.
      values = SetSequence.fromSet(new LinkedHashSet<IFieldValue>());
      MapSequence.fromMap(checkedParams).put(field, values);
    }
    SetSequence.fromSet(values).addElement(value);
  }

  /**
   * Unchecking the last value of a field leaves an empty set under its key, and isAnyChecked skips
   * empty sets.
   */
  private void uncheck(@NotNull IField field, @NotNull IFieldValue value) {
    if (checkedParams == null) {
      return;
    }
    Set<IFieldValue> values = MapSequence.fromMap(checkedParams).get(field);
    if (values == null) {
      return;
    }
    SetSequence.fromSet(values).removeElement(value);
  }

  public boolean areAllChecked(@NotNull IField field) {
    if (checkedParams == null) {
      return true;
    }
    Set<IFieldValue> values = MapSequence.fromMap(checkedParams).get(field);
    return SetSequence.fromSet(values).isEmpty();
  }

  /**
   * Removing the key drops every ticked value of that field at once, unlike uncheck, which removes
   * one value.
   */
  public String setAllChecked(@NotNull IField field) {
    if (checkedParams != null) {
      MapSequence.fromMap(checkedParams).removeKey(field);
    }
    return applyFilterParams();
  }

  public boolean isAnyChecked() {
    if (checkedParams == null) {
      return false;
    }
    for (Set<IFieldValue> values : checkedParams.values()) {
      if (!values.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The map goes to conjugate as it stands, so conjugate gets null after reset or before any
   * check.
   */
  private String applyFilterParams() {
    return ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).conjugate(parseResult, checkedParams);
  }
}
