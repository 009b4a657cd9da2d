/*
 * Builds a full XML/JSON view of a custom field prototype entity. The constructor fills every
 * field once from the entity: name and localized name come straight from stored properties, while
 * the type name, privacy flag and defaults come from the prototype's persistent class and its
 * field type. The defaults map is turned into a list of CustomFieldDefaultsBean, one per entry.
 * Its root element name is shared with CustomFieldPrototypeRef, and the two are told apart only by
 * their XmlType names.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeBean")
public class CustomFieldPrototypeBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "localizedName")
  private String localizedName;
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "isPrivate")
  private boolean isPrivate;
  @XmlAttribute(name = "visibleByDefault")
  private boolean visibleByDefault;
  @XmlAttribute(name = "autoAttached")
  private boolean autoAttached;
  /**
   * Serialized as repeated defaultParam child elements, one for each default name/value pair.
   */
  @XmlElement(name = "defaultParam")
  private List<CustomFieldDefaultsBean> defaultParam;

  /**
   * The no-argument constructor exists for JAXB, and it leaves every field at its Java default.
   */
  public CustomFieldPrototypeBean() {
  }

  /**
   * The fields are computed in declaration order, and the defaults list is copied into a new
   * ArrayList.
   */
  public CustomFieldPrototypeBean(Entity prototype) {
    this.name = evalName(prototype);
    this.localizedName = evalLocalizedName(prototype);
    this.type = evalType(prototype);
    this.isPrivate = evalIsPrivate(prototype);
    this.visibleByDefault = evalVisibleByDefault(prototype);
    this.autoAttached = evalAutoAttached(prototype);
    // The defaults list is copied again here, even though evalDefaultParam already returns a fresh
    // list.
    this.defaultParam = ListSequence.fromListWithValues(new ArrayList<CustomFieldDefaultsBean>(), evalDefaultParam(prototype));
  }

  private String evalName(final Entity prototype) {
    return PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  private String evalLocalizedName(final Entity prototype) {
    return PrimitiveAssociationSemantics.get(prototype, "localizedName", String.class, null);
  }

  private String evalType(final Entity prototype) {
    // The type is resolved through the AbstractCustomFieldPrototype persistent class, and only its
    // name is kept.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName();
  }

  private boolean evalIsPrivate(final Entity prototype) {
    // Privacy is computed by CustomFieldPrototypeImpl rather than read from a stored property.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isPrivate(prototype);
  }

  private boolean evalVisibleByDefault(final Entity prototype) {
    return PrimitiveAssociationSemantics.get(prototype, "defaultVisibility", Boolean.class, null);
  }

  private boolean evalAutoAttached(final Entity prototype) {
    // A prototype without a stored autoAttached value is reported as false.
    return PrimitiveAssociationSemantics.get(prototype, "autoAttached", Boolean.class, false);
  }

  /**
   * Asks the prototype's field type for its defaults and wraps each entry as a
   * CustomFieldDefaultsBean. The list order follows the map's own iteration order.
   */
  private List<CustomFieldDefaultsBean> evalDefaultParam(final Entity prototype) {
    final Map<String, String> defaults = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getDefaults(prototype);
    return ListSequence.<CustomFieldDefaultsBean>fromListWithValues(new ArrayList<CustomFieldDefaultsBean>(), MapSequence.fromMap(defaults).<CustomFieldDefaultsBean>select(new ISelector<IMapping<String, String>, CustomFieldDefaultsBean>() {
      public CustomFieldDefaultsBean select(final IMapping<String, String> it) {
        return new CustomFieldDefaultsBean(it);
      }
    }));
  }

  public String getName() {
    return name;
  }

  public String getLocalizedName() {
    return localizedName;
  }

  public String getType() {
    return type;
  }

  public boolean getIsPrivate() {
    return isPrivate;
  }

  public boolean getVisibleByDefault() {
    return visibleByDefault;
  }

  public boolean getAutoAttached() {
    return autoAttached;
  }

  public List<CustomFieldDefaultsBean> getDefaultParam() {
    return defaultParam;
  }
}
