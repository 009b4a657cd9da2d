/*
 * Builds the XML reply for query assist from suggestions, recently used items and highlight
 * ranges. The constructor maps each parser SuggestItem to the REST SuggestItem, and each
 * StyleRange to a HighlightRange. It fills three new ArrayLists with the results, which are
 * written under the suggest, recent and highlight wrappers.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;

@XmlRootElement(
  name = "IntelliSense"
)
@XmlType(
  name = "IntelliSense"
)
public class IntelliSense {
  @XmlElementWrapper(
    name = "suggest"
  )
  @XmlElement(
    name = "item"
  )
  private List<SuggestItem> item;
  @XmlElementWrapper(
    name = "recent"
  )
  @XmlElement(
    name = "recentItem"
  )
  private List<SuggestItem> recentItem;
  @XmlElementWrapper(
    name = "highlight"
  )
  @XmlElement(
    name = "range"
  )
  private List<HighlightRange> range;

  public IntelliSense() {
  }

  /**
   * Each eval method receives all three inputs but reads only its own. An empty input therefore
   * leaves only its own list empty.
   */
  public IntelliSense(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    this.item = ListSequence.fromListWithValues(new ArrayList<SuggestItem>(), this.evalItem(suggest, recent, ranges));
    this.recentItem = ListSequence.fromListWithValues(new ArrayList<SuggestItem>(), this.evalRecentItem(suggest, recent, ranges));
    this.range = ListSequence.fromListWithValues(new ArrayList<HighlightRange>(), this.evalRange(suggest, recent, ranges));
  }

  public List<SuggestItem> getItem() {
    return item;
  }

  public List<SuggestItem> getRecentItem() {
    return recentItem;
  }

  public List<HighlightRange> getRange() {
    return range;
  }

  /**
   * Converts only the suggest argument, one REST SuggestItem per parser item.
   */
  private Iterable<SuggestItem> evalItem(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    return Sequence.fromIterable(suggest).select(new ISelector<jetbrains.mps.parser.runtime.base.SuggestItem, SuggestItem>() {
      public SuggestItem select(jetbrains.mps.parser.runtime.base.SuggestItem it) {
        return new SuggestItem(it);
      }
    });
  }

  /**
   * Applies the same conversion as evalItem, but to the recent argument. The two lists hold the
   * same element type and differ only in wrapper and element names.
   */
  private Iterable<SuggestItem> evalRecentItem(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    return Sequence.fromIterable(recent).select(new ISelector<jetbrains.mps.parser.runtime.base.SuggestItem, SuggestItem>() {
      public SuggestItem select(jetbrains.mps.parser.runtime.base.SuggestItem it) {
        return new SuggestItem(it);
      }
    });
  }

  /**
   * Converts each StyleRange through HighlightRange, which turns its offset and length into start
   * and end values.
   */
  private Iterable<HighlightRange> evalRange(Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> suggest, Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recent, Iterable<StyleRange> ranges) {
    return Sequence.fromIterable(ranges).select(new ISelector<StyleRange, HighlightRange>() {
      public HighlightRange select(StyleRange it) {
        return new HighlightRange(it);
      }
    });
  }
}
