/*
 * Error body sent for read-only rejections: an error code and a localized description, both filled
 * from ReadOnlyExceptionMapper on construction.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(
  name = "error"
)
public class ReadOnlyErrorBean {
  @XmlElement
  public String error;
  @XmlElement
  public String error_description;

  public ReadOnlyErrorBean() {
    this.error = ReadOnlyExceptionMapper.ERROR;
    this.error_description = ReadOnlyExceptionMapper.getMessage();
  }
}
