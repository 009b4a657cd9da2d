/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

/**
 * Something that can be walked by prefix: a tree of keys, or a parser of numbers, strings or dates.
 */
public interface PrefixIterable<T> {
  /**
   * A new iterator standing at the root, before any character.
   */
  PrefixIterator<T> prefixIterator();

  /**
   * Number of nodes stored; computed iterables store none.
   */
  int getNodesCount();
}
