/*
 * The JAXB form of a Base64Obj, written as a "Base64String" element with six child elements. The
 * constructor copies each property once, and there are no setters, so later changes to the source
 * object are not reflected.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Base64String")
@XmlType(name = "Base64String")
public class Base64String {

  @XmlElement(name = "value")
  private String value;

  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "group")
  private String group;

  @XmlElement(name = "groupIds")
  private String groupIds;

  @XmlElement(name = "userIds")
  private String userIds;

  /**
   * JAXB leaves out a null element by default, so a missing creation time produces no "created"
   * element.
   */
  @XmlElement(name = "created")
  private Long created;

  /**
   * Required by JAXB for unmarshalling; every field stays null.
   */
  public Base64String() {
  }

  /**
   * A null base64Obj throws NullPointerException at the first copy. Each eval method simply
   * returns the matching getter's value.
   */
  public Base64String(Base64Obj base64Obj) {
    this.value = evalValue(base64Obj);
    this.name = evalName(base64Obj);
    this.group = evalGroup(base64Obj);
    this.groupIds = evalGroupIds(base64Obj);
    this.userIds = evalUserIds(base64Obj);
    this.created = evalCreated(base64Obj);
  }

  public String getValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public String getGroup() {
    return group;
  }

  public String getGroupIds() {
    return groupIds;
  }

  public String getUserIds() {
    return userIds;
  }

  public Long getCreated() {
    return created;
  }

  private String evalValue(Base64Obj base64Obj) {
    return base64Obj.getValue();
  }

  private String evalName(Base64Obj base64Obj) {
    return base64Obj.getName();
  }

  private String evalGroup(Base64Obj base64Obj) {
    return base64Obj.getGroup();
  }

  private String evalGroupIds(Base64Obj base64Obj) {
    return base64Obj.getGroupIds();
  }

  private String evalUserIds(Base64Obj base64Obj) {
    return base64Obj.getUserIds();
  }

  private Long evalCreated(Base64Obj base64Obj) {
    return base64Obj.getCreated();
  }
}
