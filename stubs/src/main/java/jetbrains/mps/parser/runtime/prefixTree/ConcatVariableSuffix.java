/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;

/**
 * Keys made of a fixed head and a variable tail: each fixed head (such as an issue id prefix
 * "ABC-") is stored in a prefix tree together with the prefix iterables that read the tail (such
 * as the issue number). Walking "ABC-12" follows the tree over "ABC-" and hands "12" to the tail
 * iterables stored there; the values found are the tails' values.
 */
public class ConcatVariableSuffix<T> implements PrefixCollection<PrefixIterable<T>, T> {
  private final PrefixTree heads = new PrefixTree();

  public ConcatVariableSuffix() {
  }

  public void addValue(CharIterable key, PrefixIterable<T> suffix) {
    heads.addValue(key, suffix);
  }

  public Iterable<PrefixIterable<T>> removeValues(CharIterable key, IPredicate<? super PrefixIterable<T>> predicate) {
    return (Iterable<PrefixIterable<T>>) (Iterable<?>) heads.removeValues(key, (IPredicate<Object>) predicate);
  }

  public int getNodesCount() {
    return heads.getNodesCount();
  }

  public PrefixIterator<T> prefixIterator() {
    return new ConcatIterator();
  }

  private class ConcatIterator implements PrefixIterator<T> {
    /**
     * Position in the tree of heads; null once the input has left it.
     */
    private PrefixIterator<Object> head = heads.prefixIterator();
    /**
     * Tails that started at a complete head passed earlier and still accept the input.
     */
    private List<PrefixIterator<T>> tails = new ArrayList<PrefixIterator<T>>();

    public boolean move(CharIterable step) {
      for (Character c : step) {
        CharIterable one = new CharSequenceIterable(String.valueOf(c));
        List<PrefixIterator<T>> moved = new ArrayList<PrefixIterator<T>>();
        for (PrefixIterator<T> tail : tails) {
          if (tail.move(one)) {
            moved.add(tail);
          }
        }
        if (head != null) {
          // A tail may start right after any complete head, so this character is also offered to
          // the tails stored at the current head node.
          for (Object stored : head.getValues(null)) {
            PrefixIterable<T> suffix = (PrefixIterable<T>) stored;
            PrefixIterator<T> tail = suffix.prefixIterator();
            if (tail.move(one)) {
              moved.add(tail);
            }
          }
          if (!head.move(one)) {
            head = null;
          }
        }
        tails = moved;
        if (head == null && tails.isEmpty()) {
          return false;
        }
      }
      return true;
    }

    public Iterable<T> getValues(IPredicate<T> predicate) {
      List<Iterable<T>> parts = new ArrayList<Iterable<T>>();
      for (PrefixIterator<T> tail : tails) {
        parts.add(tail.getValues(predicate));
      }
      if (head != null) {
        // tails with nothing typed yet
        for (Object stored : head.getValues(null)) {
          PrefixIterable<T> suffix = (PrefixIterable<T>) stored;
          parts.add(suffix.prefixIterator().getValues(predicate));
        }
      }
      return concat(parts);
    }

    public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
      final List<Iterable<T>> parts = new ArrayList<Iterable<T>>();
      for (PrefixIterator<T> tail : tails) {
        parts.add(tail.getDescendantValues(predicate));
      }
      if (head != null) {
        for (Object stored : head.getDescendantValues(null)) {
          PrefixIterable<T> suffix = (PrefixIterable<T>) stored;
          parts.add(suffix.prefixIterator().getDescendantValues(predicate));
        }
      }
      return concat(parts);
    }
  }

  /**
   * The elements of the parts one after another, read lazily.
   */
  static <T> Iterable<T> concat(final List<Iterable<T>> parts) {
    if (parts.isEmpty()) {
      return Collections.emptyList();
    }
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        final Iterator<Iterable<T>> partIterator = parts.iterator();
        return new LookAheadIterator<T>() {
          private Iterator<T> current;

          protected boolean advance() {
            while (current == null || !current.hasNext()) {
              if (!partIterator.hasNext()) {
                return false;
              }
              current = partIterator.next().iterator();
            }
            setNext(current.next());
            return true;
          }
        };
      }
    };
  }
}
