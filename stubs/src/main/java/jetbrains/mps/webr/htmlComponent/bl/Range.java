// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.bl;

/**
 * A span of a text (start inclusive, end exclusive) of some type.
 */
public interface Range {
  int getStart();

  int getEnd();

  int getType();
}
