/*
 * Wraps a set of issue entities as an "issueCompacts" root element holding repeated "issue"
 * elements for JAXB serialization. The constructor maps each entity to an Issue. The wikify flag
 * and field filter given here apply to every Issue, while the third Issue argument is always
 * false.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "issueCompacts"
)
@XmlType(
  name = "IssueList"
)
public class IssueList {
  @XmlElement(
    name = "issue"
  )
  private List<Issue> issue;

  /**
   * The no-argument constructor leaves the list null, not empty, and JAXB needs it.
   */
  public IssueList() {
  }

  public IssueList(Iterable<Entity> issues, final boolean wikifyDescription, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    // Copies the mapped sequence into a new ArrayList here, so all Issue objects are built during
    // construction. An empty input gives an empty list.
    this.issue = ListSequence.fromListWithValues(new ArrayList<Issue>(), evalIssue(issues, wikifyDescription, shouldIncludeField));
  }

  public List<Issue> getIssue() {
    return issue;
  }

  private Iterable<Issue> evalIssue(final Iterable<Entity> issues, final boolean wikifyDescription, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return Sequence.fromIterable(issues).select(new ISelector<Entity, Issue>() {
      public Issue select(Entity it) {
        // Each Issue receives the same wikifyDescription flag and shouldIncludeField filter, and
        // the third argument is always false.
        return new Issue(it, wikifyDescription, false, shouldIncludeField);
      }
    });
  }
}
