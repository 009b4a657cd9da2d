// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * One key/value entry of a map seen as a sequence (MapSequence iterates its entries as mappings).
 */
public interface IMapping<K, V> {
  K key();

  V value();
}
