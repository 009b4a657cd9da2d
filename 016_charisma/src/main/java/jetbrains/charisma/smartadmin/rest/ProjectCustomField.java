/*
 * Turns a ProjectCustomField entity, which is a custom field as attached to one project, into a
 * JAXB bean serialized as a projectCustomField element. Name and type come from the field's linked
 * prototype, while emptyText, canBeEmpty, the extra parameters and the default values come from
 * the project field itself. The entity constructor evaluates everything eagerly into plain fields
 * and lists, and the no-argument constructor serves JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;

@XmlRootElement(
  name = "projectCustomField"
)
@XmlType(
  name = "ProjectCustomField"
)
public class ProjectCustomField {

  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "type"
  )
  private String type;
  @XmlAttribute(
    name = "emptyText"
  )
  private String emptyText;
  @XmlAttribute(
    name = "canBeEmpty"
  )
  private boolean canBeEmpty;
  /**
   * Each additional parameter becomes one repeated param element holding a key and a value.
   */
  @XmlElement(
    name = "param"
  )
  private List<Property> param;
  /**
   * Holds one defaultValue element per default value, each already rendered to text.
   */
  @XmlElement(
    name = "defaultValue"
  )
  private List<String> defaultValue;


  public ProjectCustomField() {
  }


  public ProjectCustomField(Entity field) {
    this.name = evalName(field);
    this.type = evalType(field);
    this.emptyText = evalEmptyText(field);
    this.canBeEmpty = evalCanBeEmpty(field);
    // Both lists are copied into new ArrayLists. For the default values, this copy is what walks
    // the lazy sequence, so every value is rendered during construction while the entity is at
    // hand.
    this.param = ListSequence.fromListWithValues(new ArrayList<Property>(), evalParam(field));
    this.defaultValue = ListSequence.fromListWithValues(new ArrayList<String>(), evalDefaultValue(field));
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getEmptyText() {
    return emptyText;
  }

  public boolean getCanBeEmpty() {
    return canBeEmpty;
  }

  public List<Property> getParam() {
    return param;
  }

  public List<String> getDefaultValue() {
    return defaultValue;
  }

  private String evalName(Entity field) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  private String evalType(final Entity field) {
    // The type is not stored on the field: the prototype's persistent class is asked for its type
    // object, and the name of that object is exported.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(field, "prototype")).getName();
  }

  private String evalEmptyText(Entity field) {
    // The persistent property is nullValueText; it is published under the attribute name
    // emptyText.
    return (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
  }

  private boolean evalCanBeEmpty(Entity field) {
    Boolean canBeEmpty = (Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null);
    return (Boolean) canBeEmpty;
  }

  private List<Property> evalParam(final Entity field) {
    // Parameters come as a map from ProjectCustomFieldImpl. Each entry becomes a Property of key
    // and value, in the map's iteration order, and an empty map yields an empty list.
    Map<String, String> params = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getAdditionalParameters(field);
    return ListSequence.fromListWithValues(new ArrayList<Property>(), MapSequence.fromMap(params).select(new ISelector<IMapping<String, String>, Property>() {
      public Property select(IMapping<String, String> it) {
        return new Property(it.key(), it.value());
      }
    }));
  }

  private Iterable<String> evalDefaultValue(final Entity field) {
    // Each raw default value is rendered by the field's single-value renderer at
    // DetalizationLevel.API, so the output is the API text form of the value rather than the
    // object itself.
    return Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field)).select(new ISelector<Object, String>() {
      public String select(Object it) {
        // The persistent class and the renderer are fetched again for every value.
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field).getPresentation(it, DetalizationLevel.API);
      }
    });
  }
}
