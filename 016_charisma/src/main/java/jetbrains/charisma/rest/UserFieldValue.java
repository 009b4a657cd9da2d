/*
 * JAXB bean that renders a user as a "value" element. The element text is the login and the
 * fullName attribute is the full name, both read once from the entity when the bean is
 * constructed.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "value")
@XmlType(name = "UserFieldValue")
public class UserFieldValue {

  @XmlAttribute(name = "fullName")
  private String fullName;
  @XmlValue
  private String value;

  /**
   * No-argument constructor for JAXB, which leaves both fields null.
   */
  public UserFieldValue() {
  }

  public UserFieldValue(Entity user) {
    fullName = evalFullName(user);
    value = evalValue(user);
  }

  public String getFullName() {
    return fullName;
  }

  public String getValue() {
    return value;
  }

  private String evalFullName(Entity user) {
    return PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalValue(Entity user) {
    // "<no user>" is passed as the default for login, while evalFullName passes null, so the
    // fullName attribute can be left out.
    return PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

}
