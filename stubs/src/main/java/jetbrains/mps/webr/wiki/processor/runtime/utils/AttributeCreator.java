// Stand-in for the webr web framework's wiki markup runtime, written from the project's callers.
package jetbrains.mps.webr.wiki.processor.runtime.utils;

/**
 * Makes the attribute of one key (e.g. "src") from the value the markup gives.
 */
public interface AttributeCreator {
  HtmlAttribute create(String attributeValue, TagTitle tag);

  String acceptableAttributeKey();
}
