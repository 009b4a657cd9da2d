// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map sequence over a map the caller owns: reads and writes go to that map, and iteration yields
 * its entries as mappings.
 */
public class MapSequence<K, V> implements IMapSequence<K, V> {
  private final Map<K, V> map;
  private final K[] keys;

  protected MapSequence(Map<K, V> map, K[] keys) {
    this.map = map;
    this.keys = keys;
  }

  /**
   * Wraps the map; a null map is an empty one that cannot be written.
   */
  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    if (map instanceof IMapSequence) {
      return (IMapSequence<K, V>) map;
    }
    return new MapSequence<K, V>(map == null ? Collections.<K, V>emptyMap() : map, null);
  }

  /**
   * First half of filling a map from two arrays: keys now, values with withValues.
   */
  @SafeVarargs
  public static <K, V> MapSequence<K, V> fromMapAndKeysArray(Map<K, V> map, K... keys) {
    return new MapSequence<K, V>(map, keys);
  }

  /**
   * Puts the i-th value under the i-th key given to fromMapAndKeysArray; returns this map.
   */
  @SafeVarargs
  public final IMapSequence<K, V> withValues(V... values) {
    if (keys == null) {
      throw new IllegalStateException("no keys given to pair the values with");
    }
    if (values.length != keys.length) {
      throw new IllegalArgumentException(keys.length + " keys but " + values.length + " values");
    }
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], values[i]);
    }
    return this;
  }

  public V removeKey(K key) {
    return map.remove(key);
  }

  public Set<IMapping<K, V>> mappingsSet() {
    Set<IMapping<K, V>> set = new LinkedHashSet<IMapping<K, V>>();
    for (Map.Entry<K, V> e : map.entrySet()) {
      set.add(new Mapping<K, V>(e));
    }
    return set;
  }

  public Iterator<IMapping<K, V>> iterator() {
    final Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
    return new Iterator<IMapping<K, V>>() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public IMapping<K, V> next() {
        return new Mapping<K, V>(it.next());
      }

      public void remove() {
        it.remove();
      }
    };
  }

  public int count() {
    return map.size();
  }

  /**
   * One entry of the map; equal to another mapping with equal key and value.
   */
  private static class Mapping<K, V> implements IMapping<K, V> {
    private final K key;
    private final V value;

    Mapping(Map.Entry<K, V> entry) {
      this.key = entry.getKey();
      this.value = entry.getValue();
    }

    public K key() {
      return key;
    }

    public V value() {
      return value;
    }

    public boolean equals(Object o) {
      if (!(o instanceof IMapping)) {
        return false;
      }
      IMapping<?, ?> that = (IMapping<?, ?>) o;
      return Sequence.same(key, that.key()) && Sequence.same(value, that.value());
    }

    public int hashCode() {
      return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    public String toString() {
      return key + "=" + value;
    }
  }

  // ---- java.util.Map, delegated ----

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return map.containsValue(value);
  }

  public V get(Object key) {
    return map.get(key);
  }

  public V put(K key, V value) {
    return map.put(key, value);
  }

  public V remove(Object key) {
    return map.remove(key);
  }

  public void putAll(Map<? extends K, ? extends V> m) {
    map.putAll(m);
  }

  public void clear() {
    map.clear();
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  public Collection<V> values() {
    return map.values();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public boolean equals(Object o) {
    return o == this || map.equals(o);
  }

  public int hashCode() {
    return map.hashCode();
  }

  public String toString() {
    return map.toString();
  }
}
