package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.webr.htmlComponent.bl.Range;

/**
 * Underline reply: the parsed text echoed back, with the spans it was split into (start
 * inclusive, end exclusive, and the kind of each span).
 */
@XmlRootElement(
  name = "underline"
)
@XmlType(
  name = "JaxbUnderline"
)
public class JaxbUnderline {

  @XmlElement(
    name = "query"
  )
  private String query;

  @XmlElement(
    name = "range"
  )
  private List<JaxbRange> ranges;

  public JaxbUnderline() {
  }

  /**
   * The ranges are copied when the reply is built.
   */
  public JaxbUnderline(String query, Iterable<Range> ranges) {
    this.query = query;
    this.ranges = new ArrayList<JaxbRange>();
    for (Range range : ranges) {
      this.ranges.add(new JaxbRange(range));
    }
  }

  public String getQuery() {
    return query;
  }

  public List<JaxbRange> getRanges() {
    return ranges;
  }

  @XmlType(
    name = "JaxbRange"
  )
  public static class JaxbRange {
    @XmlElement(
      name = "start"
    )
    private int start;

    @XmlElement(
      name = "end"
    )
    private int end;

    @XmlElement(
      name = "type"
    )
    private int type;

    public JaxbRange() {
    }

    public JaxbRange(Range range) {
      this.start = range.getStart();
      this.end = range.getEnd();
      this.type = range.getType();
    }

    public int getStart() {
      return start;
    }

    public int getEnd() {
      return end;
    }

    public int getType() {
      return type;
    }
  }
}
