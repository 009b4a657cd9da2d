/*
 * Serializes one project custom field of an issue as a `field` element for the REST API. The
 * field's name comes from its prototype and is passed to `IssueField`. The issue's values for that
 * prototype are then rendered twice: once at `DetalizationLevel.API` into `value`, and once at
 * `PRIMITIVE_NO_LOCALIZATION` into `valueId`. Both renderings use the project field's single-value
 * renderer. `color` comes from the full value renderer applied to the prototype's single value.
 * When that renderer gives neither a background nor a foreground, `color` is left null.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldColor;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

@XmlRootElement(name = "field")
@XmlType(name = "CustomFieldValue")
public class CustomFieldValue extends IssueField {

  @XmlElement(name = "value")
  private List<String> value;
  @XmlElement(name = "valueId")
  private List<String> valueId;
  @XmlElement(name = "color")
  private Color color;

  public CustomFieldValue() {
  }

  public CustomFieldValue(Entity issue, Entity field) {
    // The name passed to the superclass is the prototype's `name`, with null as the fallback.
    super((String) PrimitiveAssociationSemantics.get((Entity)AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null));
    // Both lists are copied into new `ArrayList`s, so the bean owns them regardless of the
    // iterables the eval methods return.
    value = ListSequence.fromListWithValues(new ArrayList<String>(), evalValue(issue, field));
    valueId = ListSequence.fromListWithValues(new ArrayList<String>(), evalValueId(issue, field));
    color = evalColor(issue, field);
  }

  public List<String> getValue() {
    return value;
  }

  public List<String> getValueId() {
    return valueId;
  }

  public Color getColor() {
    return color;
  }

  private Iterable<String> evalValue(final Entity issue, final Entity field) {
    // `getValues` on the field's `AbstractCustomFieldPrototype` yields the issue's raw values.
    // Each one is turned into its API presentation, and the project field's single-value renderer
    // is looked up again for every element.
    return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)AssociationSemantics.getToOne(field, "prototype")), "AbstractCustomFieldPrototype")).getValues(issue, ((Entity)AssociationSemantics.getToOne(field, "prototype")))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field).getPresentation(it, DetalizationLevel.API);
      }
    });
  }

  private Iterable<String> evalValueId(final Entity issue, final Entity field) {
    // Unlike `evalValue`, this method fetches the renderer once and captures it in the selector.
    // The unlocalized primitive form gives clients a stable id, whereas `value` holds display
    // text.
    final FieldValueRenderer singleValueRenderer = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field);
    return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)AssociationSemantics.getToOne(field, "prototype")), "AbstractCustomFieldPrototype")).getValues(issue, ((Entity)AssociationSemantics.getToOne(field, "prototype")))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return singleValueRenderer.getPresentation(it, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION);
      }
    });
  }

  private Color evalColor(final Entity issue, final Entity field) {
    // Color goes through `getValueRenderer` rather than the single-value renderer. It is applied
    // to `CustomFieldPrototype.getValue`, which yields one value for the issue instead of the
    // sequence used above.
    final FieldColor color = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValueRenderer(field).getColor(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)AssociationSemantics.getToOne(field, "prototype")), "CustomFieldPrototype")).getValue(issue, ((Entity)AssociationSemantics.getToOne(field, "prototype"))));
    // With both colors null, the field stays null and JAXB writes no `color` element. If either
    // color is set, both are carried into a new `Color`.
    return (color.bg() == null && color.fg() == null ? null : new Color(color.bg(), color.fg()));
  }
}
