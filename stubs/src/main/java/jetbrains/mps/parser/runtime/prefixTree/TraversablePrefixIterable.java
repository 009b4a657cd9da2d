/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A prefix iterable whose stored keys can be listed.
 */
public interface TraversablePrefixIterable<T> extends PrefixIterable<T> {
  /**
   * Calls the visitor for every node, in key order, with the node's key and the values stored
   * there (possibly none).
   */
  void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<Object>> visitor);
}
