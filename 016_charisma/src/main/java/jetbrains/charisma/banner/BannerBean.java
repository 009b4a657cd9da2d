/*
 * Exposes the banner text as a JAXB root element "banner" with a "text" attribute. The text comes
 * from the "headers" bean.
 */
package jetbrains.charisma.banner;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.Headers;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@XmlRootElement(name = "banner")
@XmlType(name = "BannerBean")
public class BannerBean {
  @XmlAttribute(name = "text")
  private String text = evalText();

  public String getText() {
    return text;
  }

  private String evalText() {
    return ((Headers) ServiceLocator.getBean("headers"))
      .getContent();
  }
}
