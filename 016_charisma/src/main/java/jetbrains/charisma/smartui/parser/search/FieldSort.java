/*
 * Sorts issues by a single field, delegating to the field's own sort with an optional direction.
 * The direction is a nullable Boolean: true is ascending, false descending, and null leaves the
 * direction unspecified. getSortDirectionString renders that direction as a localized query
 * suffix, and equality compares both field and direction.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

public class FieldSort implements SortProperty {

  private IField field;
  private Boolean sortDirection;

  public FieldSort(IField field, Boolean sortDirection) {
    this.field = field;
    this.sortDirection = sortDirection;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, IContext context) {
    return field.sort(issues, sortDirection);
  }

  public IField getField() {
    return field;
  }

  public Boolean getSortDirection() {
    return sortDirection;
  }

  /**
   * For example true yields a space plus the localized ascending word, false the descending word,
   * and null an empty string.
   */
  public String getSortDirectionString() {
    return sortDirection == null ? "" : " " + (sortDirection ? LiteralUtils.getAsc() : LiteralUtils.getDesc());
  }

  /**
   * Only the field's presentation feeds the hash, so the ascending and descending sorts of one
   * field hash alike while equals still separates them.
   */
  @Override
  public int hashCode() {
    return this.field.getPresentation().hashCode();
  }

  @Override
  public boolean equals(Object object) {
    FieldSort that = asInstance(object, FieldSort.class);
    return that != null &&
        equalFields(that.getField(), getField()) &&
        equalDirections(that.getSortDirection(), getSortDirection());
  }

  /**
   * Returns null for null or non-FieldSort objects, which makes equals return false for them.
   */
  private static <T> T asInstance(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  /**
   * Null-safe equality: null matches only null.
   */
  private static boolean equalDirections(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalFields(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
