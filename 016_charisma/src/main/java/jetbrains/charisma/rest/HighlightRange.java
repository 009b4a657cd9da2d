/*
 * Carries one styled span of highlighted text to XML. The span holds its style class and its start
 * and end offsets, all copied from a parser StyleRange when the object is constructed.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.parser.runtime.base.StyleRange;

@XmlRootElement(
  name = "range"
)
@XmlType(
  name = "HighlightRange"
)
public class HighlightRange {
  @XmlElement(
    name = "styleClass"
  )
  private String styleClass;
  @XmlElement(
    name = "start"
  )
  private int start;
  @XmlElement(
    name = "end"
  )
  private int end;

  public HighlightRange() {
  }

  public HighlightRange(StyleRange range) {
    this.styleClass = this.evalStyleClass(range);
    this.start = this.evalStart(range);
    this.end = this.evalEnd(range);
  }

  public String getStyleClass() {
    return styleClass;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  private String evalStyleClass(StyleRange range) {
    return range.getStyleClass();
  }

  private int evalStart(StyleRange range) {
    return range.getStartOffset();
  }

  /**
   * The end is derived as start plus length. For example, a range starting at offset 10 with
   * length 5 is written with end 15.
   */
  private int evalEnd(StyleRange range) {
    return range.getStartOffset() + range.getLength();
  }
}
