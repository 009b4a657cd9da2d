/*
 * Wraps completion results as a JAXB "suggest" element. The query text and caret index are stored
 * as given, and each SuggestItem is converted to a JaxbSuggestItem.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;

@XmlRootElement(
  name = "suggest"
)
@XmlType(
  name = "JaxbSuggest"
)
public class JaxbSuggest {

  @XmlElement(
    name = "query"
  )
  private String query;

  @XmlElement(
    name = "caret"
  )
  private int caret;

  @XmlElement(
    name = "items"
  )
  private List<JaxbSuggestItem> items;

  public JaxbSuggest() {
  }

  public JaxbSuggest(final String query, final int caret, final Iterable<SuggestItem> suggestItems) {
    this.query = evalQuery(query, caret, suggestItems);
    this.caret = evalCaret(query, caret, suggestItems);
    // evalItems only maps the iterable through select, and the constructor then adds the mapped
    // items to a new ArrayList. The field therefore holds one JaxbSuggestItem per input item, in
    // input order.
    this.items = ListSequence.fromListWithValues(new ArrayList<JaxbSuggestItem>(), evalItems(query, caret, suggestItems));
  }

  public String getQuery() {
    return query;
  }

  public int getCaret() {
    return caret;
  }

  public List<JaxbSuggestItem> getItems() {
    return items;
  }

  /**
   * evalQuery and evalCaret return their own argument unchanged, and their other parameters are
   * not read.
   */
  private String evalQuery(final String query, final int caret, final Iterable<SuggestItem> suggestItems) {
    return query;
  }

  private int evalCaret(final String query, final int caret, final Iterable<SuggestItem> suggestItems) {
    return caret;
  }

  private Iterable<JaxbSuggestItem> evalItems(final String query, final int caret, final Iterable<SuggestItem> suggestItems) {
    return Sequence.fromIterable(suggestItems).select(new ISelector<SuggestItem, JaxbSuggestItem>() {
      public JaxbSuggestItem select(SuggestItem it) {
        return new JaxbSuggestItem(it);
      }
    });
  }
}
