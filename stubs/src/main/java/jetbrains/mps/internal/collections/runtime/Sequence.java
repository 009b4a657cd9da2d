// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Base of the lazy sequences and entry point for wrapping iterables and arrays. A null source is
 * an empty sequence.
 */
public abstract class Sequence<T> implements ISequence<T> {

  public static <T> ISequence<T> fromIterable(Iterable<T> iterable) {
    if (iterable instanceof ISequence) {
      return (ISequence<T>) iterable;
    }
    final Iterable<T> source = (iterable == null ? Collections.<T>emptyList() : iterable);
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        return source.iterator();
      }
    };
  }

  @SafeVarargs
  public static <T> ISequence<T> fromArray(T... array) {
    return fromIterable(array == null ? Collections.<T>emptyList() : Arrays.asList(array));
  }

  public static <T> ISequence<T> singleton(T element) {
    return fromIterable(Collections.singletonList(element));
  }

  public String toString() {
    return copy(this).toString();
  }

  // ---- the lazy operations behind ISequence ----

  static boolean same(Object a, Object b) {
    return (a == null ? b == null : a.equals(b));
  }

  static <T> List<T> copy(Iterable<T> source) {
    List<T> list = new ArrayList<T>();
    if (source != null) {
      for (T t : source) {
        list.add(t);
      }
    }
    return list;
  }

  /**
   * Iterator that computes its next element on demand; subclasses set next and return true, or
   * return false at the end.
   */
  abstract static class LookAhead<T> implements Iterator<T> {
    private int state; // 0 unknown, 1 ready, 2 done
    T next;

    protected abstract boolean advance();

    public boolean hasNext() {
      if (state == 0) {
        state = (advance() ? 1 : 2);
      }
      return state == 1;
    }

    public T next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      state = 0;
      T result = next;
      next = null;
      return result;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  static <T> ISequence<T> where(final Iterable<T> source, final IWhereFilter<? super T> filter) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> it = source.iterator();
        return new LookAhead<T>() {
          protected boolean advance() {
            while (it.hasNext()) {
              T t = it.next();
              if (filter.accept(t)) {
                next = t;
                return true;
              }
            }
            return false;
          }
        };
      }
    };
  }

  static <T, U> ISequence<U> select(final Iterable<T> source, final ISelector<? super T, ? extends U> selector) {
    return new Sequence<U>() {
      public Iterator<U> iterator() {
        final Iterator<T> it = source.iterator();
        return new Iterator<U>() {
          public boolean hasNext() {
            return it.hasNext();
          }

          public U next() {
            return selector.select(it.next());
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  static <T, U> ISequence<U> translate(final Iterable<T> source, final ITranslator2<? super T, ? extends U> translator) {
    return new Sequence<U>() {
      public Iterator<U> iterator() {
        final Iterator<T> outer = source.iterator();
        return new LookAhead<U>() {
          private Iterator<? extends U> inner = Collections.<U>emptyList().iterator();

          protected boolean advance() {
            while (!inner.hasNext()) {
              if (!outer.hasNext()) {
                return false;
              }
              Iterable<? extends U> part = translator.translate(outer.next());
              inner = (part == null ? Collections.<U>emptyList().iterator() : part.iterator());
            }
            next = inner.next();
            return true;
          }
        };
      }
    };
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static <T> Comparator<T> keyComparator(final ISelector<? super T, ? extends Comparable<?>> selector) {
    return new Comparator<T>() {
      public int compare(T a, T b) {
        Comparable ka = selector.select(a);
        Comparable kb = selector.select(b);
        if (ka == null) {
          return (kb == null ? 0 : -1);
        }
        if (kb == null) {
          return 1;
        }
        return ka.compareTo(kb);
      }
    };
  }

  static <T> ISequence<T> sort(final Iterable<T> source, final Comparator<? super T> comparator, final boolean ascending) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        List<T> list = copy(source);
        Collections.sort(list, (ascending ? comparator : Collections.reverseOrder(comparator)));
        return Collections.unmodifiableList(list).iterator();
      }
    };
  }

  static <T> ISequence<T> distinct(final Iterable<T> source) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> it = source.iterator();
        final Set<Object> seen = new HashSet<Object>();
        return new LookAhead<T>() {
          protected boolean advance() {
            while (it.hasNext()) {
              T t = it.next();
              if (seen.add(t)) {
                next = t;
                return true;
              }
            }
            return false;
          }
        };
      }
    };
  }

  static <T> ISequence<T> page(final Iterable<T> source, final int start, final int end) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> it = source.iterator();
        return new LookAhead<T>() {
          private int index = 0;

          protected boolean advance() {
            while (index < start && it.hasNext()) {
              it.next();
              index++;
            }
            if (index >= end || !it.hasNext()) {
              return false;
            }
            next = it.next();
            index++;
            return true;
          }
        };
      }
    };
  }

  static <T> ISequence<T> concat(final Iterable<T> first, final Iterable<? extends T> second) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> a = first.iterator();
        final Iterator<? extends T> b = (second == null ? Collections.<T>emptyList().iterator() : second.iterator());
        return new LookAhead<T>() {
          protected boolean advance() {
            if (a.hasNext()) {
              next = a.next();
              return true;
            }
            if (b.hasNext()) {
              next = b.next();
              return true;
            }
            return false;
          }
        };
      }
    };
  }

  /**
   * How many times each element occurs in the source.
   */
  static Map<Object, Integer> occurrences(Iterable<?> source) {
    Map<Object, Integer> counts = new HashMap<Object, Integer>();
    if (source != null) {
      for (Object o : source) {
        Integer c = counts.get(o);
        counts.put(o, (c == null ? 1 : c + 1));
      }
    }
    return counts;
  }

  /**
   * Takes one occurrence of o from the counts; false when none is left.
   */
  static boolean takeOne(Map<Object, Integer> counts, Object o) {
    Integer c = counts.get(o);
    if (c == null) {
      return false;
    }
    if (c == 1) {
      counts.remove(o);
    } else {
      counts.put(o, c - 1);
    }
    return true;
  }

  static <T> ISequence<T> union(final Iterable<T> first, final Iterable<? extends T> second) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        Map<Object, Integer> inFirst = occurrences(first);
        List<T> result = copy(first);
        if (second != null) {
          for (T t : second) {
            if (!takeOne(inFirst, t)) {
              result.add(t);
            }
          }
        }
        return Collections.unmodifiableList(result).iterator();
      }
    };
  }

  static <T> ISequence<T> intersect(final Iterable<T> first, final Iterable<? extends T> second) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Map<Object, Integer> inSecond = occurrences(second);
        return where(first, new IWhereFilter<T>() {
          public boolean accept(T t) {
            return takeOne(inSecond, t);
          }
        }).iterator();
      }
    };
  }

  static <T> ISequence<T> subtract(final Iterable<T> first, final Iterable<? extends T> second) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Map<Object, Integer> inSecond = occurrences(second);
        return where(first, new IWhereFilter<T>() {
          public boolean accept(T t) {
            return !(takeOne(inSecond, t));
          }
        }).iterator();
      }
    };
  }

  static <T> ISequence<T> disjunction(final Iterable<T> first, final Iterable<? extends T> second) {
    final Iterable<T> other = (second == null ? Collections.<T>emptyList() : (Iterable<T>) second);
    return concat(subtract(first, other), subtract(other, first));
  }
}
