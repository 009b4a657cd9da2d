// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

/**
 * Listens to the changes of entities of one type (or one entity). The *SyncBeforeConstraints calls
 * come before the flush's constraint check, *SyncAfterConstraints after it, *Sync after the data
 * is written (same thread) and *Async after that on a background thread.
 */
public interface IEntityListener<T> {
  void addedAsync(T added);

  void addedSync(T added);

  void addedSyncBeforeConstraints(T added);

  void addedSyncAfterConstraints(T added);

  void updatedAsync(T old, T current);

  void updatedSync(T old, T current);

  void updatedSyncBeforeConstraints(T old, T current);

  void updatedSyncAfterConstraints(T old, T current);

  void removedAsync(T removed);

  void removedSync(T removed);

  void removedSyncBeforeConstraints(T removed);

  void removedSyncAfterConstraints(T removed);
}
