// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Set sequence over a set the caller owns: reads and writes go to that set.
 */
public class SetSequence<T> implements ISetSequence<T> {
  private final Set<T> set;

  protected SetSequence(Set<T> set) {
    this.set = set;
  }

  /**
   * Wraps the set; a null set is an empty one that cannot be written.
   */
  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    return new SetSequence<T>(set == null ? Collections.<T>emptySet() : set);
  }

  /**
   * Adds the values to the set and wraps it.
   */
  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    ISetSequence<T> seq = fromSet(set);
    if (values != null) {
      seq.addSequence(values);
    }
    return seq;
  }

  @SafeVarargs
  public static <T> ISetSequence<T> fromSetAndArray(Set<T> set, T... values) {
    ISetSequence<T> seq = fromSet(set);
    if (values != null) {
      Collections.addAll(seq, values);
    }
    return seq;
  }

  public int count() {
    return set.size();
  }

  public T addElement(T t) {
    set.add(t);
    return t;
  }

  public T removeElement(T t) {
    set.remove(t);
    return t;
  }

  public ISetSequence<T> addSequence(Iterable<? extends T> seq) {
    if (seq != null) {
      if (seq == this || seq == set) {
        return this;
      }
      for (T t : seq) {
        set.add(t);
      }
    }
    return this;
  }

  // ---- java.util.Set, delegated ----

  public int size() {
    return set.size();
  }

  public boolean isEmpty() {
    return set.isEmpty();
  }

  public boolean contains(Object o) {
    return set.contains(o);
  }

  public Iterator<T> iterator() {
    return set.iterator();
  }

  public Object[] toArray() {
    return set.toArray();
  }

  public <A> A[] toArray(A[] a) {
    return set.toArray(a);
  }

  public boolean add(T t) {
    return set.add(t);
  }

  public boolean remove(Object o) {
    return set.remove(o);
  }

  public boolean containsAll(Collection<?> c) {
    return set.containsAll(c);
  }

  public boolean addAll(Collection<? extends T> c) {
    return set.addAll(c);
  }

  public boolean retainAll(Collection<?> c) {
    return set.retainAll(c);
  }

  public boolean removeAll(Collection<?> c) {
    return set.removeAll(c);
  }

  public void clear() {
    set.clear();
  }

  public boolean equals(Object o) {
    return o == this || set.equals(o);
  }

  public int hashCode() {
    return set.hashCode();
  }

  public String toString() {
    return set.toString();
  }
}
