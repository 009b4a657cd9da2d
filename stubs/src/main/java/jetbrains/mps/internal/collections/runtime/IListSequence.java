// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

/**
 * A list with the sequence operations; the element operations write through to the list.
 */
public interface IListSequence<T> extends List<T>, ISequence<T> {

  boolean isEmpty();

  boolean contains(Object o);

  /**
   * Appends the element and returns it.
   */
  T addElement(T t);

  /**
   * Inserts the element at the index and returns it.
   */
  T insertElement(int index, T t);

  /**
   * Removes the first occurrence of the element and returns it.
   */
  T removeElement(T t);

  /**
   * Removes the element at the index and returns it.
   */
  T removeElementAt(int index);

  T getElement(int index);

  /**
   * Appends all elements of the sequence; returns this list.
   */
  IListSequence<T> addSequence(Iterable<? extends T> seq);

  /**
   * Removes the elements the filter accepts; returns this list.
   */
  IListSequence<T> removeWhere(IWhereFilter<? super T> filter);

  /**
   * A new list sequence with the elements in reverse order.
   */
  IListSequence<T> reversedList();
}
