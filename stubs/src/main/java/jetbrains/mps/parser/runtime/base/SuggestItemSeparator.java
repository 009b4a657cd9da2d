/*
 * Stand-in for the MPS parser runtime (parser base), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.base;

/**
 * Not a completion but a heading between groups of suggestions; its label is its description and
 * it has an empty option.
 */
public class SuggestItemSeparator extends SuggestItemImpl {
  public SuggestItemSeparator(String label) {
    setOption("");
    setDescription(label);
  }
}
