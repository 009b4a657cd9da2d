// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What happened to one entity in a session: added, updated (which properties and links) or removed. */
public class TransientEntityChange {
  private final TransientChangesTracker changesTracker;
  private final TransientEntity transientEntity;
  private final Set<String> changedProperties;
  private final Map<String, LinkChange> changedLinksDetailed;
  private final EntityChangeType changeType;

  public TransientEntityChange(@Nullable TransientChangesTracker changesTracker, @NotNull TransientEntity transientEntity,
                               @Nullable Set<String> changedProperties, @Nullable Map<String, LinkChange> changedLinksDetailed,
                               @NotNull EntityChangeType changeType) {
    this.changesTracker = changesTracker;
    this.transientEntity = transientEntity;
    this.changedProperties = changedProperties;
    this.changedLinksDetailed = changedLinksDetailed;
    this.changeType = changeType;
  }

  public TransientChangesTracker getChangesTracker() {
    return changesTracker;
  }

  @NotNull
  public TransientEntity getTransientEntity() {
    return transientEntity;
  }

  /** The entity as it was before the session's changes: reads give the old values. */
  @NotNull
  public TransientEntity getSnapshotEntity() {
    if (transientEntity instanceof SnapshotSource) {
      return ((SnapshotSource) transientEntity).getSnapshot();
    }
    return transientEntity;
  }

  @Nullable
  public Set<String> getChangedProperties() {
    return changedProperties;
  }

  @Nullable
  public Map<String, LinkChange> getChangedLinksDetailed() {
    return changedLinksDetailed;
  }

  @NotNull
  public Set<String> getChangedLinks() {
    return changedLinksDetailed == null ? Collections.<String>emptySet() : changedLinksDetailed.keySet();
  }

  @NotNull
  public EntityChangeType getChangeType() {
    return changeType;
  }

  @Override
  public String toString() {
    return changeType + ":" + transientEntity + " props=" + changedProperties + " links=" + changedLinksDetailed;
  }

  /**
   * The entity as it was before the session's changes, together with a copy of the changes, so
   * that it still answers (old values, hasChanges, added and removed links) after the session
   * went on or ended, in another thread and session.
   */
  @NotNull
  public TransientEntity getDetachedSnapshotEntity() {
    if (transientEntity instanceof SnapshotSource) {
      return ((SnapshotSource) transientEntity).getDetachedSnapshot();
    }
    return transientEntity;
  }

  /** Implemented by entities that can show their state as it was before the session's changes. */
  public interface SnapshotSource {
    @NotNull
    TransientEntity getSnapshot();

    @NotNull
    TransientEntity getDetachedSnapshot();
  }
}
