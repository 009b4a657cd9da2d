/*
 * Issue field with the fixed name "sprint". Its value is a list of SprintFieldValue entries, and
 * each entry is marshalled as its own value element inside the field element.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "field")
@XmlType(name = "SprintField")
public class SprintField extends IssueField {
  @XmlElement(name = "value")
  private List<SprintFieldValue> value;

  public SprintField() {
  }

  public SprintField(List<SprintFieldValue> values) {
    super("sprint");
    // Holds the entries in a new ArrayList built from the given values. The no-argument
    // constructor, used by JAXB, leaves the list null.
    this.value = ListSequence.fromListWithValues(new ArrayList<SprintFieldValue>(), this.evalValue(values));
  }

  public List<SprintFieldValue> getValue() {
    return value;
  }

  private List<SprintFieldValue> evalValue(List<SprintFieldValue> values) {
    return values;
  }
}
