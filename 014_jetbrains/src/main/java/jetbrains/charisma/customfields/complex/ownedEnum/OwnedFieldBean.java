/*
 * Carries one owned field in XML, with the field name as the element text and the description,
 * owner login and colour index as attributes. The entity constructor fills every member through
 * the eval helpers. The no-arg constructor lets JAXB build instances from the PUT body, whose
 * getters the REST resource reads.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "ownedField")
@XmlType(name = "OwnedFieldBean")
public class OwnedFieldBean {
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "owner")
  private String owner;
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;
  @XmlValue
  private String value;

  public OwnedFieldBean() {
  }

  public OwnedFieldBean(Entity field) {

    description = evalDescription(field);
    owner = evalOwner(field);
    colorIndex = evalColorIndex(field);
    value = evalValue(field);

  }

  public String getDescription() {
    return description;
  }

  public String getOwner() {
    return owner;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity field) {
    // Falls back to the literal "<no description>" when the field has no description.
    return (String) PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>");
  }

  private String evalOwner(Entity field) {
    // Reads the owner's login, falling back to "<no user>" when there is no owner.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "owner"), "login", String.class, "<no user>");
  }

  /**
   * Zero, which is also the fallback for a missing value, becomes null so that JAXB omits the
   * attribute. For example, 0 gives no colorIndex and 3 gives colorIndex="3".
   */
  private Integer evalColorIndex(Entity field) {
    Integer value = null;
    if (((int) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0)) != 0) {

      value = (int) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalValue(Entity field) {
    return (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }
}
