// Stand-in for the webr web framework's wiki markup runtime, written from the project's callers.
package jetbrains.mps.webr.wiki.processor.runtime.utils;

import webr.framework.function.HtmlStringUtil;

/**
 * An attribute of an HTML tag written from wiki markup.
 */
public class HtmlAttribute {
  private final String name;
  private final String value;

  public HtmlAttribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * As written in a tag: name="value" with the value escaped.
   */
  public String toString() {
    return name + "=\"" + HtmlStringUtil.html(value) + "\"";
  }
}
