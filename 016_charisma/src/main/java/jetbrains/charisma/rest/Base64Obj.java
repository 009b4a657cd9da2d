/*
 * A plain mutable holder for a value, its name, group, group ids, user ids and creation time;
 * every field starts null.
 */
package jetbrains.charisma.rest;

public class Base64Obj {
  private String myValue;
  private String myGroup;
  private String myGroupIds;
  private String myUserIds;
  private String myName;
  /**
   * This is a boxed Long, so a missing creation time stays null instead of zero.
   */
  private Long myCreated;
  public String getValue() {
    return myValue;
  }
  public void setValue(String value) {
    this.myValue = value;
  }

  public String getGroup() {
    return myGroup;
  }
  public void setGroup(String value) {
    this.myGroup = value;
  }

  public String getGroupIds() {
    return myGroupIds;
  }
  public void setGroupIds(String value) {
    this.myGroupIds = value;
  }

  public String getUserIds() {
    return myUserIds;
  }
  public void setUserIds(String value) {
    this.myUserIds = value;
  }

  public String getName() {
    return myName;
  }
  public void setName(String value) {
    this.myName = value;
  }

  public Long getCreated() {
    return myCreated;
  }
  public void setCreated(Long value) {
    this.myCreated = value;
  }
}
