/*
 * Converts a parser suggestion into an item element for the REST API. It copies the suggestion's
 * text parts, description, caret and ranges, and derives a style class from the suggestion type.
 * The constructor fills every field from the parser's SuggestItem through one eval method per
 * field. Several of these methods map empty strings or false flags to null, so JAXB leaves those
 * elements out.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "item")
@XmlType(name = "SuggestItem")
public class SuggestItem {
  @XmlElement(name = "styleClass")
  private String styleClass;
  @XmlElement(name = "prefix")
  private String prefix;
  @XmlElement(name = "option")
  private String option;
  /**
   * This is a Boolean object rather than a boolean, so null omits the complete element. The
   * constructor only ever sets TRUE or null.
   */
  @XmlElement(name = "complete")
  private Boolean complete;
  @XmlElement(name = "suffix")
  private String suffix;
  @XmlElement(name = "description")
  private String description;
  @XmlElement(name = "htmlDescription")
  private Boolean htmlDescription;
  /**
   * This is a primitive int, so caret is always marshalled. An item built with the no-argument
   * constructor writes 0.
   */
  @XmlElement(name = "caret")
  private int caret;
  @XmlElement(name = "completion")
  private SuggestRange completion;
  @XmlElement(name = "match")
  private SuggestRange match;

  public SuggestItem() {
  }

  public SuggestItem(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    this.styleClass = this.evalStyleClass(item);
    this.prefix = this.evalPrefix(item);
    this.option = this.evalOption(item);
    this.complete = this.evalComplete(item);
    this.suffix = this.evalSuffix(item);
    this.description = this.evalDescription(item);
    this.htmlDescription = this.evalHtmlDescription(item);
    this.caret = this.evalCaret(item);
    this.completion = this.evalCompletion(item);
    this.match = this.evalMatch(item);
  }

  public String getStyleClass() {
    return styleClass;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getOption() {
    return option;
  }

  public Boolean getComplete() {
    return complete;
  }

  public String getSuffix() {
    return suffix;
  }

  public String getDescription() {
    return description;
  }

  public Boolean getHtmlDescription() {
    return htmlDescription;
  }

  public int getCaret() {
    return caret;
  }

  public SuggestRange getCompletion() {
    return completion;
  }

  public SuggestRange getMatch() {
    return match;
  }

  private String evalStyleClass(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    // The style comes from TokenStyleUtil. It is null for suggestion types that TokenStyleUtil
    // does not map, and then the styleClass element is dropped.
    return TokenStyleUtil.getStyle(item);
  }

  private String evalPrefix(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    // A null or empty prefix becomes null, so no prefix element is written. For example, "" gives
    // null and "ab" stays "ab".
    return (isNotEmptyPrefix(item.getPrefix()) ? item.getPrefix() : null);
  }

  private String evalOption(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return item.getOption();
  }

  private Boolean evalComplete(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    // False becomes null rather than FALSE, so only complete items carry a complete element.
    // htmlDescription follows the same rule.
    return (item.isComplete() ? Boolean.TRUE : null);
  }

  private String evalSuffix(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return (isNotEmptySuffix(item.getSuffix()) ? item.getSuffix() : null);
  }

  private String evalDescription(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return item.getDescription();
  }

  private Boolean evalHtmlDescription(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return (item.isHtmlDescription() ? Boolean.TRUE : null);
  }

  private int evalCaret(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return item.getCaretPosition();
  }

  private SuggestRange evalCompletion(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    // Completion and match ranges are built from start then end as the parser reports them, with
    // no ordering check.
    return new SuggestRange(item.getCompletionStart(), item.getCompletionEnd());
  }

  private SuggestRange evalMatch(jetbrains.mps.parser.runtime.base.SuggestItem item) {
    return new SuggestRange(item.getMatchingStart(), item.getMatchingEnd());
  }

  /**
   * isNotEmptyPrefix and isNotEmptySuffix apply the same test: each returns true only for a
   * non-null string of length 1 or more.
   */
  public static boolean isNotEmptyPrefix(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptySuffix(String str) {
    return str != null && str.length() > 0;
  }
}
