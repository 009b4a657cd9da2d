// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.Collections;
import java.util.SortedSet;

/**
 * Sequence over a sorted set; iteration follows the set's order.
 */
public class SortedSetSequence {

  private SortedSetSequence() {
  }

  public static <T> ISetSequence<T> fromSet(SortedSet<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    return new SetSequence<T>(set == null ? Collections.<T>emptySortedSet() : set);
  }
}
