/*
 * Marshals a name as the name attribute of a type element. The constructor stores the name
 * unchanged, and the no-argument constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "type")
@XmlType(name = "Type")
public class Type {
  @XmlAttribute(name = "name")
  private String name;

  public Type() {
  }

  public Type(String name) {
    this.name = this.evalName(name);
  }

  public String getName() {
    return name;
  }

  private String evalName(String name) {
    return name;
  }
}
