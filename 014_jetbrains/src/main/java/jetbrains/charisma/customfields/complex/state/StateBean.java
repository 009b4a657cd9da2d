/*
 * JAXB bean for a single state: description, isResolved, colorIndex and localizedName become XML
 * attributes, and the state name becomes the element text. The entity constructor snapshots these
 * values for responses. The no-argument constructor serves unmarshalling of request bodies such as
 * the bulk bundle PUT.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "state")
@XmlType(name = "StateBean")
public class StateBean {

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "isResolved")
  private boolean isResolved;

  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  @XmlAttribute(name = "localizedName")
  private String localizedName;

  @XmlValue
  private String value;

  public StateBean() {
  }

  public StateBean(Entity state) {
    this.description = evalDescription(state);
    this.isResolved = evalIsResolved(state);
    this.colorIndex = evalColorIndex(state);
    this.localizedName = evalLocalizedName(state);
    this.value = evalValue(state);
  }

  public String getDescription() {
    return description;
  }

  public boolean getIsResolved() {
    return isResolved;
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

  /**
   * An unset description reads as the literal "<no description>" rather than null.
   */
  private String evalDescription(Entity state) {
    return (String) PrimitiveAssociationSemantics.get(state, "description", String.class, "<no description>");
  }

  private boolean evalIsResolved(Entity state) {
    return (Boolean) PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null);
  }

  /**
   * 0 means "no color": an unset or zero colorIndex yields null, which JAXB leaves out of the
   * output, while a stored 3 yields 3.
   */
  private Integer evalColorIndex(Entity state) {
    Integer value = null;
    if (((Integer) PrimitiveAssociationSemantics.get(state, "colorIndex", Integer.class, 0)).intValue() != 0) {
      value = (Integer) PrimitiveAssociationSemantics.get(state, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalLocalizedName(Entity state) {
    return (String) PrimitiveAssociationSemantics.get(state, "localizedName", String.class, null);
  }

  /**
   * The element text comes from the entity's "name" property.
   */
  private String evalValue(Entity state) {
    return (String) PrimitiveAssociationSemantics.get(state, "name", String.class, null);
  }
}
