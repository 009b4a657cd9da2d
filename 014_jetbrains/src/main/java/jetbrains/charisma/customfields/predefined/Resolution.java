/*
 * JAXB element "resolution" holding only a state's name, read once in the entity constructor; the
 * no-argument constructor leaves the name null.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "resolution"
)
@XmlType(
  name = "Resolution"
)
public class Resolution {
  public Resolution() {
  }

  public Resolution(Entity state) {
    name = evalName(state);
  }

  public String getName() {
    return name;
  }

  @XmlAttribute(
    name = "name"
  )
  private String name;

  /**
   * Reads the name property with a null default, so a state without a name serializes with no name
   * attribute.
   */
  private String evalName(Entity state) {
    return (String) PrimitiveAssociationSemantics.get(state, "name", String.class, null);
  }
}
