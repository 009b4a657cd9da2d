/*
 * Holds one build entity's data in a form JAXB can marshal as a build element. The entity
 * constructor reads each persistent property once through PrimitiveAssociationSemantics and stores
 * the result. The name becomes the element text, and the other three properties become attributes.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlType(
    name = "BuildBean"
)
@XmlRootElement(
    name = "build"
)
public class BuildBean {
  @XmlAttribute(
      name = "description"
  )
  private String description;
  @XmlAttribute(
      name = "assembleDate"
  )
  private Long assembleDate;
  @XmlAttribute(
      name = "colorIndex"
  )
  private Integer colorIndex;
  @XmlValue
  private String value;

  public BuildBean() {
  }

  /**
   * Copies the entity's properties into fields when the bean is built, so later reads come from
   * these fields and not from the entity.
   */
  public BuildBean(final Entity build) {
    this.description = this.evalDescription(build);
    this.assembleDate = this.evalAssembleDate(build);
    this.colorIndex = this.evalColorIndex(build);
    this.value = this.evalValue(build);
  }

  public String getDescription() {
    return this.description;
  }

  public Long getAssembleDate() {
    return this.assembleDate;
  }

  public Integer getColorIndex() {
    return this.colorIndex;
  }

  public String getValue() {
    return this.value;
  }

  private String evalDescription(final Entity build) {
    // A build with no stored description gets the fixed text "<no description>" instead of null.
    return (String) PrimitiveAssociationSemantics.get(build, "description", String.class, "<no description>");
  }

  private Long evalAssembleDate(final Entity build) {
    // No default is passed, so a missing date stays null and JAXB leaves the attribute out.
    return (Long) PrimitiveAssociationSemantics.get(build, "assembleDate", null);
  }

  /**
   * Reads the property with a default of 0, so a missing value and an explicit 0 both give null.
   * For example, a stored 3 gives 3, and an unset property gives null, which drops the attribute.
   */
  private Integer evalColorIndex(final Entity build) {
    Integer value = null;
    // a color index of 0 means no color is set
    if (((Integer) PrimitiveAssociationSemantics.get(build, "colorIndex", Integer.class, Integer.valueOf(0))).intValue() != 0) {
      value = (Integer) PrimitiveAssociationSemantics.get(build, "colorIndex", Integer.class, Integer.valueOf(0));
    }
    return value;
  }

  private String evalValue(final Entity build) {
    // The element text comes from the entity's "name" property and stays null if it is unset.
    return (String) PrimitiveAssociationSemantics.get(build, "name", String.class, null);
  }
}
