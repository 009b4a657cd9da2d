// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

/**
 * A set with the sequence operations; the element operations write through to the set.
 */
public interface ISetSequence<T> extends Set<T>, ISequence<T> {

  boolean isEmpty();

  boolean contains(Object o);

  /**
   * Adds the element and returns it.
   */
  T addElement(T t);

  /**
   * Removes the element and returns it.
   */
  T removeElement(T t);

  /**
   * Adds all elements of the sequence; returns this set.
   */
  ISetSequence<T> addSequence(Iterable<? extends T> seq);
}
