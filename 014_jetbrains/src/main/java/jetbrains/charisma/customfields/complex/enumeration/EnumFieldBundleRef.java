/*
 * Gives a short listing entry for one bundle: an enumFieldBundle element with only name and url
 * attributes, which the bundle list endpoint returns instead of the full contents.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "enumFieldBundle")
@XmlType(name = "EnumFieldBundleRef")
public class EnumFieldBundleRef {

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public EnumFieldBundleRef() {
  }

  public EnumFieldBundleRef(Entity bundle) {
    this.name = this.evalName(bundle);
    this.url = this.evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(Entity bundle) {
    // The URL comes from the bundle's persistent class getRestUrl and is kept as a string so it
    // can be written as an attribute.
    return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getRestUrl(bundle).toString();
  }
}
