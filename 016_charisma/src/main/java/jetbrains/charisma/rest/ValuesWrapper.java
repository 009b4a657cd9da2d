/*
 * JAXB wrapper that serializes a list of Sub items as repeated "sub" elements inside a "values"
 * root.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "values")
@XmlType(name = "ValuesWrapper")
public class ValuesWrapper {

  @XmlElement(name = "sub")
  private List<Sub> sub;

  public ValuesWrapper() {
  }

  public ValuesWrapper(List<Sub> values) {
    // The given list passes unchanged through evalSub, and its items are put into a new ArrayList
    // held by this wrapper.
    this.sub = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSub(values));
  }

  public List<Sub> getSub() {
    return sub;
  }

  private List<Sub> evalSub(List<Sub> values) {
    return values;
  }

}
