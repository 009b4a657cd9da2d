// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * Maps one element to a sequence of values; translate concatenates those sequences.
 */
public interface ITranslator2<T, U> {
  Iterable<U> translate(T t);
}
