// Stand-in for the webr web framework's wiki markup runtime, written from the project's callers.
package jetbrains.mps.webr.wiki.processor.runtime.utils;

/**
 * The name of the HTML tag an attribute is written for (e.g. "img").
 */
public class TagTitle {
  private final String name;

  public TagTitle(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
