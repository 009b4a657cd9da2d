/*
 * Wraps a single int so it can be returned as an XML int element. The value becomes the element's
 * text content, not a child element.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(
  name = "int"
)
@XmlType(
  name = "Int"
)
public class Int {
  @XmlValue
  private int value;

  public Int() {
  }

  public Int(int i) {
    this.value = this.evalValue(i);
  }

  public int getValue() {
    return value;
  }

  private int evalValue(int i) {
    return i;
  }
}
