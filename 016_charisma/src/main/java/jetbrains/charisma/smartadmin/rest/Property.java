package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named value of the admin REST API, e.g. one additional parameter of a project field.
 */
@XmlRootElement(
  name = "param"
)
@XmlType(
  name = "Property"
)
public class Property {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "value"
  )
  private String value;

  public Property() {
  }

  public Property(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
