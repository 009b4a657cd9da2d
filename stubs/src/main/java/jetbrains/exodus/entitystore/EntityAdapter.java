// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.database.IEntityListener;

/**
 * A listener that does nothing on any change: subclasses override only the calls they react to.
 */
public class EntityAdapter<T> implements IEntityListener<T> {

  @Override
  public void addedAsync(T added) {
  }

  @Override
  public void addedSync(T added) {
  }

  @Override
  public void addedSyncBeforeConstraints(T added) {
  }

  @Override
  public void addedSyncAfterConstraints(T added) {
  }

  @Override
  public void updatedAsync(T old, T current) {
  }

  @Override
  public void updatedSync(T old, T current) {
  }

  @Override
  public void updatedSyncBeforeConstraints(T old, T current) {
  }

  @Override
  public void updatedSyncAfterConstraints(T old, T current) {
  }

  @Override
  public void removedAsync(T removed) {
  }

  @Override
  public void removedSync(T removed) {
  }

  @Override
  public void removedSyncBeforeConstraints(T removed) {
  }

  @Override
  public void removedSyncAfterConstraints(T removed) {
  }

  /**
   * Called for a removed entity before the session is flushed.
   */
  public void removedSyncBeforeFlush(T removed) {
  }
}
