/*
 * Builds a named issue field that carries a list of plain strings, each serialised as a value
 * element.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "field")
@XmlType(name = "MultiField")
public class MultiField extends IssueField {
  @XmlElement(name = "value")
  private List<String> value;

  public MultiField() {
  }

  public MultiField(String name, Iterable<String> values) {
    super(name);
    // The strings are collected into a new ArrayList when the field is built.
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), this.evalValue(name, values));
  }

  public List<String> getValue() {
    return value;
  }

  /**
   * The values are passed through unchanged. name is not used.
   */
  private Iterable<String> evalValue(String name, Iterable<String> values) {
    return values;
  }
}
