/*
 * Wraps a sequence of issue entities as an issues root element with one issue child per entity.
 * The Entity constructor converts each entity into a full IssueOld at once, so all entity reads
 * happen during construction.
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

@XmlRootElement(
   name = "issues"
)
@XmlType(
   name = "IssueOldList"
)
public class IssueOldList {
  /**
   * Each list entry is marshalled as a repeated issue element with no wrapper.
   */
  @XmlElement(
     name = "issue"
  )
  private List<IssueOld> issue;

  public IssueOldList() {
  }

  public IssueOldList(Iterable<Entity> issues) {
    this.issue = ListSequence.fromListWithValues(new ArrayList<IssueOld>(), this.evalIssue(issues));
  }

  public List<IssueOld> getIssue() {
    return this.issue;
  }

  /**
   * Keeps the iteration order of the input; an empty iterable gives an empty list.
   */
  private List<IssueOld> evalIssue(Iterable<Entity> issues) {
    return ListSequence.fromListWithValues(new ArrayList<IssueOld>(), Sequence.fromIterable(issues).select(new ISelector<Entity, IssueOld>() {
      public IssueOld select(Entity it) {
        return new IssueOld(it);
      }
    }));
  }
}
