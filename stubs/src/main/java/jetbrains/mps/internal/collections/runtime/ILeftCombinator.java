// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * Step of foldLeft: combines the accumulated value with the next element, first to last.
 */
public interface ILeftCombinator<T, S> {
  S combine(S s, T t);
}
