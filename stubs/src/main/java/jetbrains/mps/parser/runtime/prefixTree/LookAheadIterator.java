/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that finds its next element on demand; hasNext() may be called any number of times.
 */
abstract class LookAheadIterator<T> implements Iterator<T> {
  private T next;
  private int state; // 0: unknown, 1: next is ready, 2: exhausted

  /**
   * Finds the next element and hands it to setNext, or returns false when there is none.
   */
  protected abstract boolean advance();

  protected void setNext(T value) {
    next = value;
  }

  public boolean hasNext() {
    if (state == 0) {
      state = advance() ? 1 : 2;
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
