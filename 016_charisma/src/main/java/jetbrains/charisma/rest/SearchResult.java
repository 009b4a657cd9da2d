/*
 * Pairs a search string with the issues it matched, as a searchResult element holding the search
 * and a wrapped issues list. The constructor echoes the search and converts every issue entity
 * into an Issue bean. It passes wikifyDescription and the field filter shouldIncludeField through
 * to each one.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "searchResult"
)
@XmlType(
  name = "SearchResult"
)
public class SearchResult {
  @XmlElement(name = "search")
  private String search;
  @XmlElementWrapper(name = "issues")
  @XmlElement(name = "issue")
  private List<Issue> issue;

  public SearchResult() {
  }

  public SearchResult(final String search, final Iterable<Entity> issues, final boolean wikifyDescription, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    this.search = evalSearch(search, issues, wikifyDescription, shouldIncludeField);
    // Copying into an ArrayList walks the selected sequence now, so all Issue beans are built here
    // rather than during marshalling.
    this.issue = ListSequence.fromListWithValues(new ArrayList<Issue>(), evalIssue(search, issues, wikifyDescription, shouldIncludeField));
  }

  public String getSearch() {
    return search;
  }

  public List<Issue> getIssue() {
    return issue;
  }

  private String evalSearch(final String search, final Iterable<Entity> issues, final boolean wikifyDescription, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    // Ignores every argument but search, which is returned as given.
    return search;
  }

  private Iterable<Issue> evalIssue(final String search, final Iterable<Entity> issues, final boolean wikifyDescription, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return Sequence.fromIterable(issues).select(new ISelector<Entity, Issue>() {
      public Issue select(Entity it) {
        // The third Issue argument is always false here.
        return new Issue(it, wikifyDescription, false, shouldIncludeField);
      }
    });
  }
}
