/*
 * Carries one enumeration value in XML as a value element whose text is the value name, with
 * description, colorIndex and localizedName as attributes. The entity constructor reads all four
 * from a stored field. The no-argument constructor lets a value be read from a request body, as
 * the bundle PUT does through the getters.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "value")
@XmlType(name = "EnumFieldBean")
public class EnumFieldBean {

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  @XmlAttribute(name = "localizedName")
  private String localizedName;

  @XmlValue
  private String value;

  public EnumFieldBean() {
  }

  public EnumFieldBean(Entity enumField) {
    description = evalDescription(enumField);
    colorIndex = evalColorIndex(enumField);
    localizedName = evalLocalizedName(enumField);
    value = evalValue(enumField);
  }

  public String getDescription() {
    return description;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getLocalizedName() {
    return localizedName;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity enumField) {
    // A field without a description yields the literal text '<no description>' rather than null.
    return (String) PrimitiveAssociationSemantics.get(enumField, "description", String.class, "<no description>");
  }

  // A zero color index is reported as absent
  private Integer evalColorIndex(Entity enumField) {
    Integer value = null;
    // The property is read with default 0, so an unset color index also comes out as null.
    if (((Integer) PrimitiveAssociationSemantics.get(enumField, "colorIndex", Integer.class, 0)) != 0) {
      value = (Integer) PrimitiveAssociationSemantics.get(enumField, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalLocalizedName(Entity enumField) {
    return (String) PrimitiveAssociationSemantics.get(enumField, "localizedName", String.class, null);
  }

  /**
   * The element text is the field's name property.
   */
  private String evalValue(Entity enumField) {
    return (String) PrimitiveAssociationSemantics.get(enumField, "name", String.class, null);
  }
}
