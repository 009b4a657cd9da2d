/*
 * Flattens one parser SuggestItem into a JAXB "item" element with short element names. The
 * constructor fills every field once through an eval helper that calls a single getter, so values
 * reflect the item at construction time. The no-argument constructor leaves all fields at their
 * defaults for JAXB.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;

@XmlRootElement(
  name = "item"
)
@XmlType(
  name = "JaxbSuggestItem"
)
public class JaxbSuggestItem {

  /**
   * True only when the item is a SuggestItemSeparator. All the other getters are still called for
   * separators, so a separator must answer them too.
   */
  @XmlElement(
    name = "sep"
  )
  private boolean sep;

  /**
   * o, d, hd and c take getOption(), getDescription(), isHtmlDescription() and isComplete() of the
   * source item.
   */
  @XmlElement(
    name = "o"
  )
  private String o;

  @XmlElement(
    name = "d"
  )
  private String d;

  @XmlElement(
    name = "hd"
  )
  private boolean hd;

  @XmlElement(
    name = "c"
  )
  private boolean c;

  /**
   * pre and suf take the item's getPrefix() and getSuffix() strings as returned.
   */
  @XmlElement(
    name = "pre"
  )
  private String pre;

  @XmlElement(
    name = "suf"
  )
  private String suf;

  /**
   * cp is getCaretPosition(), cs and ce are getCompletionStart() and getCompletionEnd(), and ms
   * and me are getMatchingStart() and getMatchingEnd(). All are ints copied as returned, with no
   * range check here.
   */
  @XmlElement(
    name = "cp"
  )
  private int cp;

  @XmlElement(
    name = "cs"
  )
  private int cs;

  @XmlElement(
    name = "ce"
  )
  private int ce;

  @XmlElement(
    name = "ms"
  )
  private int ms;

  @XmlElement(
    name = "me"
  )
  private int me;

  public JaxbSuggestItem() {
  }

  public JaxbSuggestItem(SuggestItem suggestItem) {
    this.sep = evalSep(suggestItem);
    this.o = evalO(suggestItem);
    this.d = evalD(suggestItem);
    this.hd = evalHd(suggestItem);
    this.c = evalC(suggestItem);
    this.pre = evalPre(suggestItem);
    this.suf = evalSuf(suggestItem);
    this.cp = evalCp(suggestItem);
    this.cs = evalCs(suggestItem);
    this.ce = evalCe(suggestItem);
    this.ms = evalMs(suggestItem);
    this.me = evalMe(suggestItem);
  }

  public boolean getSep() {
    return sep;
  }

  public String getO() {
    return o;
  }

  public String getD() {
    return d;
  }

  public boolean getHd() {
    return hd;
  }

  public boolean getC() {
    return c;
  }

  public String getPre() {
    return pre;
  }

  public String getSuf() {
    return suf;
  }

  public int getCp() {
    return cp;
  }

  public int getCs() {
    return cs;
  }

  public int getCe() {
    return ce;
  }

  public int getMs() {
    return ms;
  }

  public int getMe() {
    return me;
  }

  private boolean evalSep(SuggestItem suggestItem) {
    return suggestItem instanceof SuggestItemSeparator;
  }

  private String evalO(SuggestItem suggestItem) {
    return suggestItem.getOption();
  }

  private String evalD(SuggestItem suggestItem) {
    return suggestItem.getDescription();
  }

  private boolean evalHd(SuggestItem suggestItem) {
    return suggestItem.isHtmlDescription();
  }

  private boolean evalC(SuggestItem suggestItem) {
    return suggestItem.isComplete();
  }

  private String evalPre(SuggestItem suggestItem) {
    return suggestItem.getPrefix();
  }

  private String evalSuf(SuggestItem suggestItem) {
    return suggestItem.getSuffix();
  }

  private int evalCp(SuggestItem suggestItem) {
    return suggestItem.getCaretPosition();
  }

  private int evalCs(SuggestItem suggestItem) {
    return suggestItem.getCompletionStart();
  }

  private int evalCe(SuggestItem suggestItem) {
    return suggestItem.getCompletionEnd();
  }

  private int evalMs(SuggestItem suggestItem) {
    return suggestItem.getMatchingStart();
  }

  private int evalMe(SuggestItem suggestItem) {
    return suggestItem.getMatchingEnd();
  }
}
