/*
 * Issue state marshalled as a state element with name and resolved attributes, built from a state
 * name and its resolved flag and stored unchanged.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "state")
@XmlType(name = "State")
public class State {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "resolved")
  private boolean resolved;

  public State() {
  }

  public State(String name, boolean resolved) {
    this.name = this.evalName(name, resolved);
    this.resolved = this.evalResolved(name, resolved);
  }

  public String getName() {
    return name;
  }

  public boolean getResolved() {
    return resolved;
  }

  private String evalName(String name, boolean resolved) {
    return name;
  }

  private boolean evalResolved(String name, boolean resolved) {
    return resolved;
  }
}
