/*
 * JAXB bean for a `queries` document that lists each query string as a repeated `query` element.
 * The constructor copies the given list into a new `ArrayList`, and the empty constructor serves
 * JAXB.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "queries")
@XmlType(name = "CountRequest")
public class CountRequest {

  @XmlElement(name = "query")
  private List<String> query;

  public CountRequest() {
  }

  public CountRequest(List<String> queries) {
    // Copying means later changes to the caller's list do not alter the request bean.
    query = ListSequence.fromListWithValues(new ArrayList<String>(), evalQuery(queries));
  }

  public List<String> getQuery() {
    return query;
  }

  private List<String> evalQuery(final List<String> queries) {
    return queries;
  }
}
