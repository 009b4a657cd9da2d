/*
 * Wraps one message string as the text content of an `error` XML element, copying the constructor
 * argument unchanged. The empty constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "error")
@XmlType(name = "Error")
public class Error {

  @XmlValue
  private String value;

  public Error() {
  }

  public Error(String error) {
    value = evalValue(error);
  }

  public String getValue() {
    return value;
  }

  private String evalValue(final String error) {
    return error;
  }
}
