/*
 * Stand-in for the MPS parser runtime (parser base), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.base;

/**
 * A stretch of a query shown in one style: the start offset, the length in characters, a style
 * class such as "keyword", and an optional title (tool tip).
 */
public class StyleRange {
  private final int startOffset;
  private final int length;
  private final String styleClass;
  private final String title;

  public StyleRange(int startOffset, int length, String styleClass, String title) {
    this.startOffset = startOffset;
    this.length = length;
    this.styleClass = styleClass;
    this.title = title;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getLength() {
    return length;
  }

  public String getStyleClass() {
    return styleClass;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return styleClass + "[" + startOffset + ", " + length + "]";
  }
}
