/*
 * Wraps a single `long` as the text content of a `count` XML element, copying the constructor
 * argument unchanged. The empty constructor exists for JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "count")
@XmlType(name = "Count")
public class Count {

  @XmlValue
  private long value;

  public Count() {
  }

  public Count(long count) {
    value = evalValue(count);
  }

  public long getValue() {
    return value;
  }

  private long evalValue(final long count) {
    return count;
  }
}
