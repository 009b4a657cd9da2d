/*
 * JAXB-serializable reference to a users bundle that carries its name and REST URL, both computed
 * once in the constructor. The no-argument constructor serves JAXB.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "userFieldBundle")
@XmlType(name = "UserFieldBundleRef")
public class UserFieldBundleRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public UserFieldBundleRef() {
  }

  public UserFieldBundleRef(Entity bundle) {
    this.name = evalName(bundle);
    this.url = evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity bundle) {
    return  ((String)PrimitiveAssociationSemantics.get(bundle, "name", String.class, null));
  }

  /**
   * The URL comes from the bundle's persistent handler and is converted to a string with
   * `toString`.
   */
  private String evalUrl(Entity bundle) {
    return  ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getRestUrl(bundle).toString();
  }
}
