// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;
import java.util.Set;

/**
 * A map with the sequence operations over its entries (as mappings); writes go to the map.
 */
public interface IMapSequence<K, V> extends Map<K, V>, ISequence<IMapping<K, V>> {

  boolean isEmpty();

  /**
   * Removes the key and returns the value it had.
   */
  V removeKey(K key);

  /**
   * The entries as a set of mappings.
   */
  Set<IMapping<K, V>> mappingsSet();
}
