package jetbrains.jetpass.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A field to request of an entity in a "fields" parameter: its name and, for a field that refers
 * to other entities, the fields to request of those ("parent(id,name)"). A reference field with
 * no sub-fields asks for the referenced entities' default fields.
 */
public class BaseField {
  @NotNull
  private final String name;
  @NotNull
  private final List<BaseField> fields;

  public BaseField(@NotNull String name, @NotNull BaseField... fields) {
    this.name = name;
    this.fields = Collections.unmodifiableList(Arrays.asList(fields.clone()));
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public List<BaseField> getFields() {
    return fields;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BaseField && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * The field as the "fields" parameter writes it: "name" or "name(sub1,sub2)".
   */
  @Override
  public String toString() {
    if (fields.isEmpty()) {
      return name;
    }
    StringBuilder res = new StringBuilder(name).append('(');
    for (int i = 0; i < fields.size(); i++) {
      if (i > 0) {
        res.append(',');
      }
      res.append(fields.get(i));
    }
    return res.append(')').toString();
  }
}
