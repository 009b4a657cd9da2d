/*
 * Short reference to a state bundle that carries only its name and REST URL as attributes, under
 * the same "stateBundle" root element as StateBundleBean. The bundle list endpoint returns these.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleRef")
public class StateBundleRef {

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public StateBundleRef() {
  }

  public StateBundleRef(Entity bundle) {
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
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  /**
   * The URL comes from StatesBundleImpl.getRestUrl and is stored in its string form.
   */
  private String evalUrl(Entity bundle) {
    return ((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getRestUrl(bundle).toString();
  }
}
