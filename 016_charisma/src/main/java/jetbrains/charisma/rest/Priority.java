/*
 * Holds a name and an integer priority, serialised as a priority element with both values as
 * attributes.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "priority")
@XmlType(name = "Priority")
public class Priority {
  @XmlAttribute(name = "name")
  private String name;
  /**
   * Stays 0 when the object is built through the no-arg constructor.
   */
  @XmlAttribute(name = "priority")
  private int priority;

  public Priority() {
  }

  public Priority(String name, int priority) {
    // Both eval methods return their arguments unchanged, so Priority("Major", 3) stores name
    // "Major" and priority 3.
    this.name = evalName(name, priority);
    this.priority = evalPriority(name, priority);
  }

  public String getName() {
    return name;
  }

  public int getPriority() {
    return priority;
  }

  private String evalName(String name, int priority) {
    return name;
  }

  private int evalPriority(String name, int priority) {
    return priority;
  }
}
