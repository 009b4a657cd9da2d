// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * Step of foldRight: combines an element with the accumulated value, last to first.
 */
public interface IRightCombinator<T, S> {
  S combine(T t, S s);
}
