/*
 * Holds one name/value pair from a custom field's defaults map, serialized as a defaultParam
 * element with name and value attributes.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.IMapping;

@XmlRootElement(name = "defaultParam")
@XmlType(name = "CustomFieldDefaultsBean")
public class CustomFieldDefaultsBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "value")
  private String value;

  public CustomFieldDefaultsBean() {
  }

  /**
   * Copies the mapping's key into name and its value into value. The no-argument constructor
   * exists for JAXB unmarshalling.
   */
  public CustomFieldDefaultsBean(IMapping<String, String> defaultsRecord) {
    this.name = evalName(defaultsRecord);
    this.value = evalValue(defaultsRecord);
  }

  private String evalName(final IMapping<String, String> defaultsRecord) {
    return defaultsRecord.key();
  }

  private String evalValue(final IMapping<String, String> defaultsRecord) {
    return defaultsRecord.value();
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
