/*
 * Exposes a custom field type's name as a customFieldType element for XML or JSON output.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.CustomFieldType;

@XmlRootElement(name = "customFieldType")
@XmlType(name = "CustomFieldTypeBean")
public class CustomFieldTypeBean {
  @XmlAttribute(name = "name")
  private String name;

  public CustomFieldTypeBean() {
  }

  public CustomFieldTypeBean(CustomFieldType type) {
    this.name = evalName(type);
  }

  private String evalName(final CustomFieldType type) {
    return type.getName();
  }

  public String getName() {
    return name;
  }
}
