/*
 * JAXB wrapper that marshals a sequence of SearchResult objects as repeated searchResult elements
 * under a searchResults root. The Iterable constructor fills a new ArrayList with the given
 * results. The no-argument constructor, which JAXB uses when unmarshalling, leaves the list null.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "searchResults")
@XmlType(name = "SearchResultList")
public class SearchResultList {
  @XmlElement(name = "searchResult")
  private List<SearchResult> searchResult;

  public SearchResultList() {
  }

  public SearchResultList(Iterable<SearchResult> results) {
    this.searchResult = ListSequence.fromListWithValues(new ArrayList<SearchResult>(), this.evalSearchResult(results));
  }

  public List<SearchResult> getSearchResult() {
    return searchResult;
  }

  private Iterable<SearchResult> evalSearchResult(Iterable<SearchResult> results) {
    return results;
  }
}
