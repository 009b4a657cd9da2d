/*
 * One sprint entry for SprintField, marshalled as a value element. The id attribute holds the
 * sprint id and the element's text content holds the sprint name.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "value")
@XmlType(name = "SprintFieldValue")
public class SprintFieldValue {
  @XmlAttribute(name = "id")
  private String id;
  @XmlValue
  private String value;

  public SprintFieldValue() {
  }

  /**
   * The name argument ends up in value, so getValue returns the sprint name, not the id.
   */
  public SprintFieldValue(String id, String name) {
    this.id = this.evalId(id, name);
    this.value = this.evalValue(id, name);
  }

  public String getId() {
    return id;
  }

  public String getValue() {
    return value;
  }

  private String evalId(String id, String name) {
    return id;
  }

  private String evalValue(String id, String name) {
    return name;
  }
}
