// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A sequence of elements with query operations. The operations that return a sequence (where,
 * select, translate, sort, distinct, take, skip, concat, union, intersect, subtract, disjunction)
 * are lazy: they read the source only when the result is iterated, and again on each iteration.
 * The others (first, last, count, visitAll, foldLeft, toListSequence, ...) read it at once.
 */
public interface ISequence<T> extends Iterable<T> {

  default ISequence<T> where(final IWhereFilter<? super T> filter) {
    return Sequence.where(this, filter);
  }

  default <U> ISequence<U> select(final ISelector<? super T, ? extends U> selector) {
    return Sequence.select(this, selector);
  }

  default <U> ISequence<U> translate(final ITranslator2<? super T, ? extends U> translator) {
    return Sequence.translate(this, translator);
  }

  /**
   * Orders the elements by the key the selector gives, ascending or descending. Nulls come first
   * in ascending order. The order of elements with equal keys is kept.
   */
  default ISequence<T> sort(final ISelector<? super T, ? extends Comparable<?>> selector, final boolean ascending) {
    return Sequence.sort(this, Sequence.keyComparator(selector), ascending);
  }

  /**
   * Orders the elements with the comparator, ascending or descending. The order of equal elements
   * is kept.
   */
  default ISequence<T> sort(final Comparator<? super T> comparator, final boolean ascending) {
    return Sequence.sort(this, comparator, ascending);
  }

  /**
   * Keeps the first of each group of equal elements, in order.
   */
  default ISequence<T> distinct() {
    return Sequence.distinct(this);
  }

  default ISequence<T> take(int length) {
    return Sequence.page(this, 0, length);
  }

  default ISequence<T> skip(int length) {
    return Sequence.page(this, length, Integer.MAX_VALUE);
  }

  default ISequence<T> concat(Iterable<? extends T> that) {
    return Sequence.concat(this, that);
  }

  /**
   * All elements of this sequence, then those of that which this one does not already hold (each
   * element as many times as it occurs in the sequence that holds it most often).
   */
  default ISequence<T> union(Iterable<? extends T> that) {
    return Sequence.union(this, that);
  }

  /**
   * The elements of this sequence that that one also holds (counting repeats).
   */
  default ISequence<T> intersect(Iterable<? extends T> that) {
    return Sequence.intersect(this, that);
  }

  /**
   * The elements of this sequence that that one does not hold (counting repeats).
   */
  default ISequence<T> subtract(Iterable<? extends T> that) {
    return Sequence.subtract(this, that);
  }

  /**
   * The elements that only one of the two sequences holds: this minus that, then that minus this.
   */
  default ISequence<T> disjunction(Iterable<? extends T> that) {
    return Sequence.disjunction(this, that);
  }

  default boolean containsSequence(Iterable<? extends T> that) {
    if (that == null) {
      return true;
    }
    for (T t : that) {
      if (!contains(t)) {
        return false;
      }
    }
    return true;
  }

  default boolean contains(Object o) {
    for (T t : this) {
      if (Sequence.same(t, o)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The first element, or null when the sequence is empty.
   */
  default T first() {
    Iterator<T> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  /**
   * The last element, or null when the sequence is empty.
   */
  default T last() {
    T last = null;
    for (T t : this) {
      last = t;
    }
    return last;
  }

  /**
   * The first element the filter accepts, or null.
   */
  default T findFirst(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return t;
      }
    }
    return null;
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default int count() {
    int count = 0;
    for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
      count++;
    }
    return count;
  }

  default boolean all(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (!filter.accept(t)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when the closure returns true for every element.
   */
  default boolean all(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> condition) {
    for (T t : this) {
      if (!(condition.invoke(t))) {
        return false;
      }
    }
    return true;
  }

  default boolean any(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return true;
      }
    }
    return false;
  }

  default void visitAll(IVisitor<? super T> visitor) {
    for (T t : this) {
      visitor.visit(t);
    }
  }

  default <S> S foldLeft(S seed, ILeftCombinator<? super T, S> combinator) {
    S s = seed;
    for (T t : this) {
      s = combinator.combine(s, t);
    }
    return s;
  }

  default <S> S foldRight(S seed, IRightCombinator<? super T, S> combinator) {
    List<T> elements = Sequence.copy(this);
    S s = seed;
    for (int i = elements.size() - 1; i >= 0; i--) {
      s = combinator.combine(elements.get(i), s);
    }
    return s;
  }

  /**
   * A new list sequence holding the elements as they are now.
   */
  default IListSequence<T> toListSequence() {
    return ListSequence.fromList(Sequence.copy(this));
  }

  @SuppressWarnings("unchecked")
  default T[] toGenericArray(Class<T> elementType) {
    List<T> elements = Sequence.copy(this);
    return elements.toArray((T[]) Array.newInstance(elementType, elements.size()));
  }
}
