/*
 * Carries a whole enumeration bundle in XML as an enumeration element with a name attribute and
 * one value child per field. It is built from an entity for the single-bundle GET. For the bundle
 * PUT it is filled from a request body through the no-argument constructor, and the resource then
 * reads getName and getValue.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "enumeration")
@XmlType(name = "EnumFieldBundleBean")
public class EnumFieldBundleBean {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElement(name = "value")
  private List<EnumFieldBean> value;

  public EnumFieldBundleBean() {
  }

  public EnumFieldBundleBean(Entity bundle) {
    name = evalName(bundle);
    value = ListSequence.fromListWithValues(new ArrayList<EnumFieldBean>(), evalValue(bundle));
  }

  public String getName() {
    return name;
  }

  public List<EnumFieldBean> getValue() {
    return this.value;
  }

  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<EnumFieldBean> evalValue(Entity bundle) {
    // Values appear in the order that getSorted on the bundle's persistent class returns, each
    // converted to an EnumFieldBean carrying its own description, color index and localized name.
    return ListSequence.fromListWithValues(new ArrayList<EnumFieldBean>(), Sequence.fromIterable(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getSorted(bundle)).select(new ISelector<Entity, EnumFieldBean>() {
      public EnumFieldBean select(Entity it) {
        return new EnumFieldBean(it);
      }
    }));
  }
}
