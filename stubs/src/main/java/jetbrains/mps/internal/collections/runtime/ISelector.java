// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * Maps one element of a sequence to a value (the select, sort and key operations).
 */
public interface ISelector<T, U> {
  U select(T t);
}
