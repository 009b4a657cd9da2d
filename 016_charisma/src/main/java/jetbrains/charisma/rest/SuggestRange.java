/*
 * Start and end offsets, marshalled as the start and end attributes of a range element.
 * SuggestItem uses it for its completion and match spans. Both values are stored as given, and
 * nothing checks that start is at most end.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "range")
@XmlType(name = "SuggestRange")
public class SuggestRange {
  @XmlAttribute(name = "start")
  private int start;
  @XmlAttribute(name = "end")
  private int end;

  public SuggestRange() {
  }

  public SuggestRange(int start, int end) {
    this.start = this.evalStart(start, end);
    this.end = this.evalEnd(start, end);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  private int evalStart(int start, int end) {
    return start;
  }

  private int evalEnd(int start, int end) {
    return end;
  }
}
