/*
 * Single-valued issue field, marshalled as a field element whose value child holds one string next
 * to the name kept by IssueField.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "field")
@XmlType(name = "SingleField")
public class SingleField extends IssueField {
  @XmlElement(name = "value")
  private String value;

  public SingleField() {
  }

  public SingleField(String name, String value) {
    super(name);
    this.value = this.evalValue(name, value);
  }

  public String getValue() {
    return value;
  }

  /**
   * The value goes through RestUtil.removeInvalidXmlChars before it is stored, so the marshalled
   * value element holds only the characters RestUtil keeps.
   */
  private String evalValue(String name, String value) {
    return RestUtil.removeInvalidXmlChars(value);
  }
}
