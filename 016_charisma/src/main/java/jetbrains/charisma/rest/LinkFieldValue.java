/*
 * Turns one issue link into a value element. The link type name and role become attributes, and
 * the target issue's id becomes the element text.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "value")
@XmlType(name = "LinkFieldValue")
public class LinkFieldValue {
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "role")
  private String role;
  /**
   * Written as the element's text content, not as a child element.
   */
  @XmlValue
  private String value;

  public LinkFieldValue() {
  }

  public LinkFieldValue(Link link) {
    this.type = evalType(link);
    this.role = evalRole(link);
    this.value = evalValue(link);
  }

  public String getType() {
    return type;
  }

  public String getRole() {
    return role;
  }

  public String getValue() {
    return value;
  }

  private String evalType(Link link) {
    return link.getLinkTypeName();
  }

  private String evalRole(Link link) {
    return link.getRole();
  }

  private String evalValue(Link link) {
    // The link's target entity is wrapped as the persistent "Issue" class, and getId is called
    // with that same entity to produce the text.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getTo(), "Issue")).getId(link.getTo());
  }
}
