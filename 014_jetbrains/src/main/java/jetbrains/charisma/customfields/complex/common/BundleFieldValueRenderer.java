/*
 * Renders bundle values: the raw name when no localization is wanted, otherwise the Field
 * presentation. Colours come from the palette index, and sorting uses the stored ordinal.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.plugins.NamedEntity;
import jetbrains.charisma.plugins.SortableValueRenderer;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldColor;

public class BundleFieldValueRenderer<T extends Entity> extends SortableValueRenderer<T> {

  public BundleFieldValueRenderer(String nullValueText_) {
    super(nullValueText_);
  }

  public String renderValue(Entity fieldValue, DetalizationLevel level) {
    if (level == DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) {
      return PrimitiveAssociationSemantics.get(fieldValue, "name", String.class, null);
    }
    return ((FieldImpl)DnqUtils.getPersistentClassInstance(fieldValue, "Field")).getPresentation(fieldValue);
  }

  public FieldColor getColor(T value) {
    // An unset colorIndex falls back to 0. WHITE gives a FieldColor with null foreground and
    // background.
    IndexedPallete color = IndexedPallete.getByIndex(PrimitiveAssociationSemantics.get(value, "colorIndex", Integer.class, 0));
    if (color == IndexedPallete.WHITE) {
      return new FieldColor(null, null);
    }
    return new FieldColor(color.getFg(), color.getBg());
  }

  public String getCssClass(T value) {
    return ((FieldImpl)DnqUtils.getPersistentClassInstance(value, "Field")).getMyColor(value);
  }

  public Iterable<T> sort(Iterable<T> values) {
    // Sorts ascending by the "ordinal" property.
    return Sequence.fromIterable(values).sort(new ISelector<T, Comparable<?>>() {
      public Comparable<?> select(T it) {
        return PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
      }
    }, true);
  }

  protected List<NamedEntity<T>> wrapValuesForEagerSort(Iterable<T> iterable) {
    // Eager sorting by name wrappers is not supported here; sort above is used instead.
    throw new UnsupportedOperationException();
  }
}
