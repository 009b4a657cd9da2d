// Stand-in for the MPS closures runtime library (jetbrains.mps.baseLanguage.closures.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.baseLanguage.closures.runtime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the values a generator yields. moveToNext runs the generator up to its next
 * yield (and returns true) or to its end (false); the value is passed to yield.
 */
public abstract class YieldingIterator<T> implements Iterator<T> {
  private static final int UNKNOWN = 0;
  private static final int READY = 1;
  private static final int DONE = 2;

  private int state = UNKNOWN;
  private T value;

  protected abstract boolean moveToNext();

  protected void yield(T value) {
    this.value = value;
  }

  public boolean hasNext() {
    if (state == UNKNOWN) {
      state = (moveToNext() ? READY : DONE);
    }
    return state == READY;
  }

  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    state = UNKNOWN;
    T result = value;
    value = null;
    return result;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
