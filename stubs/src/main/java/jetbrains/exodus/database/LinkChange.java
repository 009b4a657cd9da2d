// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

import java.util.LinkedHashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/** The entities added to and removed from one link of an entity in a session. */
public class LinkChange {
  private final String linkName;
  private final Set<TransientEntity> addedEntities = new LinkedHashSet<TransientEntity>();
  private final Set<TransientEntity> removedEntities = new LinkedHashSet<TransientEntity>();

  public LinkChange(@NotNull String linkName) {
    this.linkName = linkName;
  }

  public String getLinkName() {
    return linkName;
  }

  public void addAdded(@NotNull TransientEntity e) {
    if (!removedEntities.remove(e)) {
      addedEntities.add(e);
    }
  }

  public void addRemoved(@NotNull TransientEntity e) {
    if (!addedEntities.remove(e)) {
      removedEntities.add(e);
    }
  }

  public Set<TransientEntity> getAddedEntities() {
    return addedEntities;
  }

  public Set<TransientEntity> getRemovedEntities() {
    return removedEntities;
  }

  public int getAddedEntitiesSize() {
    return addedEntities.size();
  }

  public int getRemovedEntitiesSize() {
    return removedEntities.size();
  }

  public boolean isEmpty() {
    return addedEntities.isEmpty() && removedEntities.isEmpty();
  }

  public LinkChangeType getChangeType() {
    if (!addedEntities.isEmpty() && !removedEntities.isEmpty()) {
      return LinkChangeType.ADD_AND_REMOVE;
    }
    return addedEntities.isEmpty() ? LinkChangeType.REMOVE : LinkChangeType.ADD;
  }

  @Override
  public String toString() {
    return linkName + ": +" + addedEntities + " -" + removedEntities;
  }
}
