/*
 * Serializes a whole owned-field bundle: the bundle name as an attribute and one ownedField
 * element per field. GET builds it from a bundle entity. JAXB fills it through the no-arg
 * constructor when a PUT body is read, and after that only the getters are used.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleBean")
public class OwnedFieldBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "ownedField")
  private List<OwnedFieldBean> ownedField;

  public OwnedFieldBundleBean() {
  }

  public OwnedFieldBundleBean(Entity bundle) {

    name = evalName(bundle);
    // evalOwnedField already returns a new list, and the result is copied into another ArrayList.
    ownedField = ListSequence.<OwnedFieldBean>fromListWithValues(new ArrayList<OwnedFieldBean>(), evalOwnedField(bundle));

  }

  public String getName() {
    return name;
  }

  public List<OwnedFieldBean> getOwnedField() {
    return ownedField;
  }

  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<OwnedFieldBean> evalOwnedField(Entity bundle) {
    // Fields come from the bundle's children association, are queried as Field and sorted by
    // ordinal ascending, and each is cast to OwnedField before being wrapped. So stored ordinals
    // 2, 0, 1 come out in the order 0, 1, 2.
    return ListSequence.<OwnedFieldBean>fromListWithValues(new ArrayList<OwnedFieldBean>(), Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.getToMany(bundle, "children"), "Field", new SortByProperty(null, "ordinal", true))).<OwnedFieldBean>select(new ISelector<Entity, OwnedFieldBean>() {
      public OwnedFieldBean select(Entity it) {
        return new OwnedFieldBean(DnqUtils.cast(it, "OwnedField"));
      }
    }));
  }
}
