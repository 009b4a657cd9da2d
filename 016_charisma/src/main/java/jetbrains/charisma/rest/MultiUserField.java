/*
 * Builds a named issue field whose values are user entities, each converted to a UserFieldValue
 * and serialised as a repeated value element under field.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "field")
@XmlType(name = "MultiUserField")
public class MultiUserField extends IssueField {
  @XmlElement(name = "value")
  private List<UserFieldValue> value;

  public MultiUserField() {
  }

  public MultiUserField(String name, Iterable<Entity> users) {
    super(name);
    // The users are converted and collected into an ArrayList here, so all entity reads happen
    // during construction.
    this.value = ListSequence.fromListWithValues(new ArrayList<UserFieldValue>(), this.evalValue(name, users));
  }

  public List<UserFieldValue> getValue() {
    return value;
  }

  private Iterable<UserFieldValue> evalValue(String name, Iterable<Entity> users) {
    // One UserFieldValue is made for each entity, in input order. An empty input gives an empty
    // list.
    return Sequence.<Entity>fromIterable(users).select(new ISelector<Entity, UserFieldValue>() {
      @Override
      public UserFieldValue select(Entity it) {
        return new UserFieldValue(it);
      }
    });
  }
}
