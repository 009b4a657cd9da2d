// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.Collection;

/**
 * Sequence over a collection the caller owns.
 */
public class CollectionSequence {

  private CollectionSequence() {
  }

  public static <T> ISequence<T> fromCollection(Collection<T> collection) {
    return Sequence.fromIterable(collection);
  }
}
