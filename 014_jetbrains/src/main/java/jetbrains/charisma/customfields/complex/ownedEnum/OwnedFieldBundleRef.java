/*
 * Holds a short reference to one bundle, its name and REST url, as XML attributes. The listing
 * endpoint returns one per readable bundle. The url comes from OwnedFieldBundleImpl.getRestUrl, so
 * a bundle named "Backend" gets a url ending in admin/customfield/ownedFieldBundle/Backend.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleRef")
public class OwnedFieldBundleRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public OwnedFieldBundleRef() {
  }

  public OwnedFieldBundleRef(Entity bundle) {

    name = evalName(bundle);
    url = evalUrl(bundle);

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
    // Takes the URL from the registered OwnedFieldBundle persistent class and stores it as a
    // string.
    return (((OwnedFieldBundleImpl) DnqUtils.<OwnedFieldBundleImpl>getPersistentClassInstance(bundle, "OwnedFieldBundle"))).getRestUrl(bundle).toString();
  }
}
