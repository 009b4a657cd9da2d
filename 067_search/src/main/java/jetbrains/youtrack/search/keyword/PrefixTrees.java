/*
 * Keeps a registry of named prefix trees behind one fair read-write lock. init builds the registry
 * under the write lock inside a read-only transaction: creators, sorted by ordinal, each register
 * trees through putTree, and then installers run sorted by name. Each registered key is also filed
 * into one of four priority buckets for two categories, and Data exposes both, concatenated from
 * highest priority to lowest. Reads wait for the lock only up to a timeout and then fail, while
 * writes and registrations wait without limit.
 */
package jetbrains.youtrack.search.keyword;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrefixTrees implements IPrefixTrees {
  /**
   * Read-lock wait in milliseconds, taken from a system property, with a default of 60000 (one
   * minute).
   */
  private static final long LOCK_TIMEOUT = Long.getLong("jetbrains.youtrack.prefixTrees.lockTimeOut", 60000);
  protected static Log log = LogFactory.getLog(PrefixTrees.class);
  private Map<String, PrefixIterable> prefixTrees = MapSequence.fromMap(new HashMap<String, PrefixIterable>());
  /**
   * Fair mode hands the lock to waiting readers and writers roughly in arrival order, so a stream
   * of readers cannot starve a writer.
   */
  private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
  /**
   * Index 0 to 3 holds the keys for PRIMARY, MAJOR, NORMAL and MINOR, as set by putToTreeKeys. A
   * bucket stays null until its first key arrives.
   */
  private final List<String>[] aloneFilterTreeKeys = (List<String>[]) new List[4];
  private final List<String>[] filterTreeKeys = (List<String>[]) new List[4];
  private final Map<String, Comparator> comparators = MapSequence.fromMap(new HashMap<String, Comparator>());
  /**
   * Set to true only after install has finished and before the write lock is released.
   */
  private boolean inited;

  public PrefixTrees() {
  }

  public void init() {
    final Lock lock = rwLock.writeLock();
    lock.lock();
    try {
      if (log.isDebugEnabled()) {
        log.debug("Create keywords index");
      }
      // The Mb figure is the drop in free heap, so garbage collection during install can make it
      // smaller or even negative.
      final long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
      final long startMillis = System.currentTimeMillis();
      // The putTree calls made by creators in this callback take the write lock again on the same
      // thread. This works because ReentrantReadWriteLock lets the thread that already holds the
      // write lock reacquire it.
      _Txn.runReadonly(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          PrefixTrees.this.install();
        }
      });
      inited = true;
      if (log.isDebugEnabled()) {
        log.debug("------------------------------------------------");
      }
      if (log.isInfoEnabled()) {
        log.info("Finish creating keyword index in [" + (System.currentTimeMillis() - startMillis) + " ms], takes [" + (freeMemoryAtStart - Runtime.getRuntime().freeMemory()) / (1024 * 1024) + "Mb]");
      }
      for (IMapping<String, PrefixIterable> pairs : MapSequence.fromMap(prefixTrees)) {
        if (log.isDebugEnabled()) {
          log.debug("Tree " + pairs.key() + " contains " + ((PrefixIterable) pairs.value()).getNodesCount() + " nodes");
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("------------------------------------------------");
      }
    } finally {
      lock.unlock();
    }
  }

  private void install() {
    // Creators run in ascending ordinal order. If two creators register the same key, the later
    // tree replaces the earlier one in the map, but the key is appended to its buckets a second
    // time.
    for (IPrefixTreeCreator creator : ListSequence.fromList(getCreators()).sort(new ISelector<IPrefixTreeCreator, Comparable<?>>() {
      public Comparable<?> select(IPrefixTreeCreator it) {
        return it.getOrdinal();
      }
    }, true)) {
      creator.addPrefixTreeTo(this);
    }
    // Installers run only after every creator has registered its trees, in ascending name order.
    for (IPrefixTreeInstaller installer : ListSequence.fromList(getInstallers()).sort(new ISelector<IPrefixTreeInstaller, Comparable<?>>() {
      public Comparable<?> select(IPrefixTreeInstaller it) {
        return it.getName();
      }
    }, true)) {
      installer.install();
    }
  }

  public boolean isInited() {
    return inited;
  }

  public <T> T read(_FunctionTypes._return_P1_E0<? extends T, ? super IPrefixTreesData> read) {
    Lock lock = rwLock.readLock();
    // Throws a RuntimeException if the read lock is not obtained within LOCK_TIMEOUT.
    lockOrFail(lock);
    T result = null;
    try {
      // Data reads the live fields rather than copies, so anything it returns is guarded by the
      // lock only while this callback runs.
      result = (T) read.invoke(new PrefixTrees.Data());
    } finally {
      lock.unlock();
    }
    return result;
  }

  public <T> T read(String treeKey, _FunctionTypes._return_P1_E0<? extends T, ? super PrefixIterable> read) {
    Lock lock = rwLock.readLock();
    lockOrFail(lock);
    T result = null;
    try {
      // For an unknown key the callback receives null.
      result = read.invoke(MapSequence.fromMap(prefixTrees).get(treeKey));
    } finally {
      lock.unlock();
    }
    return result;
  }

  public void write(String treeKey, _FunctionTypes._void_P1_E0<? super PrefixCollection> write) {
    Lock lock = rwLock.writeLock();
    // Unlike the read methods, this waits for the write lock with no timeout.
    lock.lock();
    try {
      PrefixIterable iterable = MapSequence.fromMap(prefixTrees).get(treeKey);
      // An unknown key makes the call a no-op. The cast requires every stored tree that is written
      // to also be a PrefixCollection.
      if (iterable != null) {
        write.invoke((PrefixCollection) iterable);
      }
    } finally {
      lock.unlock();
    }
  }

  public void putTree(String key, PrefixIterable tree, TreeKeyLocation putToAloneFilterTrees, TreeKeyLocation putToFilterTrees, Comparator comparator) {
    Lock lock = rwLock.writeLock();
    lock.lock();
    try {
      putTreeLockless(key, tree, putToAloneFilterTrees, putToFilterTrees, comparator);
    } finally {
      lock.unlock();
    }
  }

  public boolean hasTree(String treeKey) {
    Lock lock = rwLock.readLock();
    lockOrFail(lock);
    boolean result = false;
    try {
      result = MapSequence.fromMap(prefixTrees).containsKey(treeKey);
    } finally {
      lock.unlock();
    }
    return result;
  }

  private void putTreeLockless(String key, PrefixIterable tree, TreeKeyLocation putToAloneFilterTrees, TreeKeyLocation putToFilterTrees, Comparator comparator) {
    putToTreeKeys(key, aloneFilterTreeKeys, putToAloneFilterTrees);
    putToTreeKeys(key, filterTreeKeys, putToFilterTrees);
    // A null comparator leaves any comparator registered earlier for this key in place.
    if (comparator != null) {
      MapSequence.fromMap(comparators).put(key, comparator);
    }
    MapSequence.fromMap(prefixTrees).put(key, tree);
  }

  private void putToTreeKeys(String key, List<String>[] treeKeys, TreeKeyLocation location) {
    int index;
    // Maps the location to a bucket index. Any value outside these four cases skips the key for
    // this category.
    switch (location) {
      case PRIMARY:
        index = 0;
        break;
      case MAJOR:
        index = 1;
        break;
      case NORMAL:
        index = 2;
        break;
      case MINOR:
        index = 3;
        break;
      default:
        return;
    }
    if (treeKeys[index] == null) {
      treeKeys[index] = ListSequence.fromList(new ArrayList<String>());
    }
    ListSequence.fromList(treeKeys[index]).addElement(key);
  }

  /**
   * Reads the comparator map without taking the lock.
   */
  public Comparator getComparator(String treeKey) {
    return MapSequence.fromMap(comparators).get(treeKey);
  }

  private List<IPrefixTreeCreator> myCreators;

  private List<IPrefixTreeCreator> getCreators() {
    return myCreators;
  }

  public void setCreators(List<IPrefixTreeCreator> value) {
    myCreators = value;
  }

  private List<IPrefixTreeInstaller> myInstallers;

  private List<IPrefixTreeInstaller> getInstallers() {
    return myInstallers;
  }

  public void setInstallers(List<IPrefixTreeInstaller> value) {
    myInstallers = value;
  }

  /**
   * With the default setting a caller waits up to 60000 ms. On interrupt the thread's interrupt
   * flag is restored before throwing, so callers further up can still see it.
   */
  private static void lockOrFail(Lock lock) {
    try {
      if (!(lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))) {
        throw new RuntimeException("Prefix tree lock timeout exceeded (" + LOCK_TIMEOUT + ")");
      }
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while waiting for prefix tree lock", ie);
    }
  }

  public class Data implements IPrefixTreesData {

    public Map<String, PrefixIterable> getPrefixGarden() {
      return PrefixTrees.this.prefixTrees;
    }

    public Iterable<String> getAloneValueTreeKeys() {
      // Keys come in bucket order PRIMARY, MAJOR, NORMAL, MINOR, and within a bucket in
      // registration order. The result is a new list sequence.
      return (Sequence.fromIterable(ListSequence.fromList(PrefixTrees.this.aloneFilterTreeKeys[0]).concat(ListSequence.fromList(PrefixTrees.this.aloneFilterTreeKeys[1]))).concat(ListSequence.fromList(PrefixTrees.this.aloneFilterTreeKeys[2]).concat(ListSequence.fromList(PrefixTrees.this.aloneFilterTreeKeys[3])))).toListSequence();
    }

    public Iterable<String> getFilterTreeKeys() {
      return (Sequence.fromIterable(ListSequence.fromList(PrefixTrees.this.filterTreeKeys[0]).concat(ListSequence.fromList(PrefixTrees.this.filterTreeKeys[1]))).concat(ListSequence.fromList(PrefixTrees.this.filterTreeKeys[2]).concat(ListSequence.fromList(PrefixTrees.this.filterTreeKeys[3])))).toListSequence();
    }

    /**
     * Sorts in ascending order with the comparator registered for the tree. Without a comparator
     * the input is returned unchanged.
     */
    public <T> Iterable<T> sort(String treeKey, Iterable<T> values) {
      if (MapSequence.fromMap(PrefixTrees.this.comparators).containsKey(treeKey)) {
        values = Sequence.fromIterable(values).sort(MapSequence.fromMap(PrefixTrees.this.comparators).get(treeKey), true);
      }
      return values;
    }

    public <T> T min(String treeKey, Iterable<T> values) {
      if (MapSequence.fromMap(PrefixTrees.this.comparators).containsKey(treeKey)) {
        Comparator comparator = MapSequence.fromMap(PrefixTrees.this.comparators).get(treeKey);
        T res = null;
        for (T value : Sequence.fromIterable(values)) {
          // Ties are skipped, so the first of several equal minimums wins. For example, with [b,
          // a1, a2] where a1 equals a2: res becomes b, then a1 because it compares below b, and a2
          // is skipped, giving a1. While res is still null, any value is taken.
          if (res != null && comparator.compare(value, res) >= 0) {
            continue;
          }
          res = value;
        }
        return res;
      } else {
        // Without a comparator there is no ordering, so the first element is returned as is.
        return (T) Sequence.fromIterable(values).first();
      }
    }
  }
}
