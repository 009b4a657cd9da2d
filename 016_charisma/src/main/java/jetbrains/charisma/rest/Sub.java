/*
 * Marshals one string as the value attribute of a sub element. The constructor stores the string
 * unchanged, and the no-argument constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "sub")
@XmlType(name = "Sub")
public class Sub {
  @XmlAttribute(name = "value")
  private String value;

  public Sub() {
  }

  public Sub(String value) {
    this.value = this.evalValue(value);
  }

  public String getValue() {
    return value;
  }

  private String evalValue(String value) {
    return value;
  }
}
