package jetbrains.jetpass.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The fields a request asks for of the entities of type F; sent as the "fields" query parameter,
 * e.g. "id,name,parent(id)". A request without a partial gets the entities' default fields.
 */
public class FieldPartial<F extends BaseField> {
  /**
   * The pseudo-field that asks a listing for its total item count.
   */
  public static final FieldPartial<BaseField> TOTAL_PARTIAL = new FieldPartial<>(new BaseField("total"));

  @NotNull
  private final List<BaseField> fields;

  @SafeVarargs
  public FieldPartial(@NotNull F... fields) {
    this(Arrays.<BaseField>asList(fields));
  }

  private FieldPartial(List<BaseField> fields) {
    // A field asked twice is sent once.
    Set<BaseField> unique = new LinkedHashSet<>(fields);
    this.fields = Collections.unmodifiableList(new ArrayList<>(unique));
  }

  @NotNull
  public List<BaseField> getFields() {
    return fields;
  }

  /**
   * The fields of this partial and then those of the other one.
   */
  @NotNull
  public FieldPartial<F> union(@NotNull FieldPartial<?> other) {
    List<BaseField> all = new ArrayList<>(fields);
    all.addAll(other.fields);
    return new FieldPartial<>(all);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FieldPartial && fields.equals(((FieldPartial<?>) o).fields);
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }

  /**
   * The value of the "fields" parameter.
   */
  @Override
  public String toString() {
    StringBuilder res = new StringBuilder();
    for (BaseField field : fields) {
      if (res.length() > 0) {
        res.append(',');
      }
      res.append(field);
    }
    return res.toString();
  }
}
