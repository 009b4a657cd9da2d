/*
 * Represents one exported issue field as a name attribute and a list of string value elements
 * under a field element, as JAXB writes them. Values are turned into strings once, at
 * construction, so the bean keeps no entity references.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;

@XmlRootElement(
  name = "field"
)
public class FieldBean {
  @XmlAttribute
  private String name;
  @XmlElements(
    @XmlElement(
      name = "value"
    )
  )
  private List<String> value;

  public FieldBean() {
  }

  /**
   * Each element becomes its toString, and null becomes an empty string, so the list has one entry
   * per input element.
   */
  public <T> FieldBean(String name, Iterable<T> value) {
    this.name = name;
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromIterable(value).select(new ISelector<T, String>() {
      @Override
      public String select(T it) {
        return (it == null ? "" : it.toString());
      }
    }));
  }

  /**
   * For a custom field, the name comes from the field's prototype. Each value the prototype
   * returns for the issue is rendered by the field's single-value renderer at API detail level,
   * then passed to the generic constructor.
   */
  public FieldBean(final Entity field, final Entity issue) {
    this((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).<String>select(new ISelector<Object, String>() {
      @Override
      public String select(Object it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field).getPresentation(it, DetalizationLevel.API);
      }
    }));
  }

  public String getName() {
    return this.name;
  }

  /**
   * Returns the stored list itself, so changes made by the caller show up in the bean.
   */
  public List<String> getValues() {
    return this.value;
  }
}
