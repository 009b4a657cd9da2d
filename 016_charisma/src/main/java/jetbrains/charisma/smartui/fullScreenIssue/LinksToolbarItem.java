/*
 * Holds one toolbar link entry: a query string, its display text and a count of matching issues,
 * which getSize returns as text. The caller either supplies the count, or it is computed by
 * running the query through a secured request builder and collecting the matching issues into a
 * list.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.List;

import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class LinksToolbarItem {

  private String myQuery;
  private String myText;
  private List<Entity> myIssues;
  public int count = 0;

  public LinksToolbarItem(String query, String text) {
    // Runs the query at once with no parse context, restricted by secure(), then hands the result
    // to the private constructor, which stores it and counts it.
    this(query, text, ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(query, null).secure().issues());
  }

  /**
   * The issue list stays null here; only the count is known.
   */
  public LinksToolbarItem(String query, String text, int count) {
    setQuery(query);
    setText(text);
    this.count = count;
  }

  private LinksToolbarItem(String query, String text, Iterable<Entity> issues) {
    setQuery(query);
    setText(text);
    setIssues(Sequence.fromIterable(issues).toListSequence());
    count = QueryOperations.getSize(getIssues());
  }

  public String getQuery() {
    return myQuery;
  }

  private void setQuery(String value) {
    myQuery = value;
  }

  public String getText() {
    return myText;
  }

  private void setText(String value) {
    myText = value;
  }

  public String getSize() {
    return String.valueOf(count);
  }

  public List<Entity> getIssues() {
    return myIssues;
  }

  private void setIssues(List<Entity> value) {
    myIssues = value;
  }

}
