/*
 * A parsed or suggested field value of type V that is also Suggestable. getAloneField may return
 * null.
 */
package jetbrains.youtrack.api.parser;

import org.jetbrains.annotations.Nullable;

public interface IFieldValue<V> extends Suggestable {
  @Nullable
  IField getAloneField();

  V getFieldValue();

  boolean matchesContext(IContext context);

  String getRangeEndName();

  boolean isUnintersectable();
}
