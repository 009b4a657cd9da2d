package jetbrains.youtrack.api.customfields;

import jetbrains.exodus.util.StringInterner;

public class FieldValueRenderer<V> {


  public final String nullValueText;

  public FieldValueRenderer(String nullValueText) {
    // Interned so that renderers with the same placeholder text share one string instance.
    this.nullValueText = StringInterner.intern(nullValueText);
  }

  /**
   * Converts issue custom field or issue property value to string representation.
   *
   * @param fieldValue value to render
   * @param level      an enum constant which specifies how much details to include into the representation
   * @return string representation
   */
  public String getPresentation(V fieldValue, DetalizationLevel level) {
    // Null never reaches renderValue, so overrides can assume a non-null value.
    if (fieldValue == null) {
      return this.nullValueText;
    }
    return renderValue(fieldValue, level);
  }

  /**
   * Always uses BASIC level, routed through the overridable two-argument form.
   */
  public final String getPresentation(V fieldValue) {
    return getPresentation(fieldValue, DetalizationLevel.BASIC);
  }

  /**
   * The default ignores level; subclasses override it to vary the detail.
   */
  public String renderValue(V value, DetalizationLevel level) {
    return value.toString();
  }

  public String getCssClass(V cv) {
    // An empty string means no extra CSS class.
    return "";
  }

  public FieldColor getColor(V bv) {
    // Both colours are null by default.
    return new FieldColor(null, null);
  }
}
