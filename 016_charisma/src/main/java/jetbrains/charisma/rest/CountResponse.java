/*
 * JAXB bean for a `counts` document that writes each integer as a repeated `count` element. The
 * constructor copies the given list into a new `ArrayList`, so the bean owns its list, and the
 * empty constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "counts")
@XmlType(name = "CountResponse")
public class CountResponse {

  @XmlElement(name = "count")
  private List<Integer> count;

  public CountResponse() {
  }

  public CountResponse(List<Integer> counts) {
    count = ListSequence.fromListWithValues(new ArrayList<Integer>(), evalCount(counts));
  }

  public List<Integer> getCount() {
    return count;
  }

  private List<Integer> evalCount(final List<Integer> counts) {
    return counts;
  }
}
