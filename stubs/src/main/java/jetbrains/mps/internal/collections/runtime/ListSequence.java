// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List sequence over a list the caller owns: reads and writes go to that list.
 */
public class ListSequence<T> implements IListSequence<T> {
  private final List<T> list;

  protected ListSequence(List<T> list) {
    this.list = list;
  }

  /**
   * Wraps the list; a null list is an empty one that cannot be written.
   */
  public static <T> IListSequence<T> fromList(List<T> list) {
    if (list instanceof IListSequence) {
      return (IListSequence<T>) list;
    }
    return new ListSequence<T>(list == null ? Collections.<T>emptyList() : list);
  }

  /**
   * Adds the values to the list and wraps it.
   */
  public static <T> IListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    IListSequence<T> seq = fromList(list);
    if (values != null) {
      seq.addSequence(values);
    }
    return seq;
  }

  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(List<T> list, T... values) {
    IListSequence<T> seq = fromList(list);
    if (values != null) {
      Collections.addAll(seq, values);
    }
    return seq;
  }

  // ---- sequence operations with list shortcuts ----

  public T first() {
    return (list.isEmpty() ? null : list.get(0));
  }

  public T last() {
    return (list.isEmpty() ? null : list.get(list.size() - 1));
  }

  public int count() {
    return list.size();
  }

  public T addElement(T t) {
    list.add(t);
    return t;
  }

  public T insertElement(int index, T t) {
    list.add(index, t);
    return t;
  }

  public T removeElement(T t) {
    list.remove(t);
    return t;
  }

  public T removeElementAt(int index) {
    return list.remove(index);
  }

  public T getElement(int index) {
    return list.get(index);
  }

  public IListSequence<T> addSequence(Iterable<? extends T> seq) {
    if (seq != null) {
      if (seq == this || seq == list) {
        list.addAll(new ArrayList<T>(list));
      } else {
        for (T t : seq) {
          list.add(t);
        }
      }
    }
    return this;
  }

  public IListSequence<T> removeWhere(IWhereFilter<? super T> filter) {
    for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
      if (filter.accept(it.next())) {
        it.remove();
      }
    }
    return this;
  }

  public IListSequence<T> reversedList() {
    List<T> reversed = new ArrayList<T>(list);
    Collections.reverse(reversed);
    return fromList(reversed);
  }

  // ---- java.util.List, delegated ----

  public int size() {
    return list.size();
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public boolean contains(Object o) {
    return list.contains(o);
  }

  public Iterator<T> iterator() {
    return list.iterator();
  }

  public Object[] toArray() {
    return list.toArray();
  }

  public <A> A[] toArray(A[] a) {
    return list.toArray(a);
  }

  public boolean add(T t) {
    return list.add(t);
  }

  public boolean remove(Object o) {
    return list.remove(o);
  }

  public boolean containsAll(Collection<?> c) {
    return list.containsAll(c);
  }

  public boolean addAll(Collection<? extends T> c) {
    return list.addAll(c);
  }

  public boolean addAll(int index, Collection<? extends T> c) {
    return list.addAll(index, c);
  }

  public boolean removeAll(Collection<?> c) {
    return list.removeAll(c);
  }

  public boolean retainAll(Collection<?> c) {
    return list.retainAll(c);
  }

  public void clear() {
    list.clear();
  }

  public T get(int index) {
    return list.get(index);
  }

  public T set(int index, T element) {
    return list.set(index, element);
  }

  public void add(int index, T element) {
    list.add(index, element);
  }

  public T remove(int index) {
    return list.remove(index);
  }

  public int indexOf(Object o) {
    return list.indexOf(o);
  }

  public int lastIndexOf(Object o) {
    return list.lastIndexOf(o);
  }

  public ListIterator<T> listIterator() {
    return list.listIterator();
  }

  public ListIterator<T> listIterator(int index) {
    return list.listIterator(index);
  }

  public List<T> subList(int fromIndex, int toIndex) {
    return list.subList(fromIndex, toIndex);
  }

  public boolean equals(Object o) {
    return o == this || list.equals(o);
  }

  public int hashCode() {
    return list.hashCode();
  }

  public String toString() {
    return list.toString();
  }
}
