// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import org.jetbrains.annotations.NotNull;

/**
 * An entity as it was before the changes of the session: the "old" argument of the listeners.
 * Properties and to-one links read their old values; to-many links read the current links minus
 * the added plus the removed ones. It is read-only.
 */
public class SnapshotEntity implements TransientEntity {
  final TransientEntityImpl base;
  /**
   * A copy of what the session changed, kept for a snapshot read after the flush (the async
   * listeners, on another thread and session); null while the session's own record is at hand.
   */
  private final TransientSessionImpl.ChangeRecord frozen;

  SnapshotEntity(TransientEntityImpl base) {
    this(base, null);
  }

  SnapshotEntity(TransientEntityImpl base, TransientSessionImpl.ChangeRecord frozen) {
    this.base = base;
    this.frozen = frozen;
  }

  @NotNull
  @Override
  public TransientEntityStore getStore() {
    return base.getStore();
  }

  @NotNull
  @Override
  public jetbrains.exodus.entitystore.PersistentEntity getPersistentEntity() {
    return base.getPersistentEntity();
  }

  @NotNull
  @Override
  public EntityId getId() {
    return base.getId();
  }

  @NotNull
  @Override
  public String toIdString() {
    return base.toIdString();
  }

  @NotNull
  @Override
  public String getType() {
    return base.getType();
  }

  @Override
  public boolean isNew() {
    return frozen != null ? frozen.isNew && !frozen.removed : base.isNew();
  }

  @Override
  public boolean isSaved() {
    return base.isSaved();
  }

  @Override
  public boolean isRemoved() {
    return frozen != null && frozen.removed || base.isRemoved();
  }

  @Override
  public boolean isReadonly() {
    return true;
  }

  @Override
  public boolean hasChanges() {
    return frozen != null ? frozen.hasChanges() : base.hasChanges();
  }

  @Override
  public boolean hasChanges(String property) {
    return frozen != null ? frozen.hasChanges(property) : base.hasChanges(property);
  }

  @Override
  public boolean hasChangesExcepting(String[] properties) {
    return frozen != null ? frozen.hasChangesExcepting(properties) : base.hasChangesExcepting(properties);
  }

  private LinkChange frozenLinkChange(String name) {
    return frozen.links.get(name);
  }

  @NotNull
  @Override
  public EntityIterable getAddedLinks(String name) {
    if (frozen != null) {
      LinkChange lc = frozenLinkChange(name);
      return new TransientEntityIterable(base.current().session, lc == null ? new ArrayList<Entity>() : new ArrayList<Entity>(lc.getAddedEntities()));
    }
    return base.getAddedLinks(name);
  }

  @NotNull
  @Override
  public EntityIterable getRemovedLinks(String name) {
    if (frozen != null) {
      LinkChange lc = frozenLinkChange(name);
      return new TransientEntityIterable(base.current().session, lc == null ? new ArrayList<Entity>() : new ArrayList<Entity>(lc.getRemovedEntities()));
    }
    return base.getRemovedLinks(name);
  }

  @Override
  public Comparable getPropertyOldValue(String property) {
    if (frozen != null) {
      return frozen.oldProperties.containsKey(property) || frozen.removed ? frozen.oldProperties.get(property) : base.getProperty(property);
    }
    return base.getPropertyOldValue(property);
  }

  @Override
  public Entity getLinkOldValue(String link) {
    if (frozen != null) {
      return frozen.oldLinks.containsKey(link) || frozen.removed ? frozen.oldLinks.get(link) : base.getLink(link);
    }
    return base.getLinkOldValue(link);
  }

  @Override
  public ByteIterable getRawProperty(@NotNull String propertyName) {
    return base.getRawProperty(propertyName);
  }

  @Override
  public Comparable getProperty(@NotNull String propertyName) {
    return getPropertyOldValue(propertyName);
  }

  @NotNull
  @Override
  public List<String> getPropertyNames() {
    return base.getPropertyNames();
  }

  @Override
  public InputStream getBlob(@NotNull String blobName) {
    return base.getBlob(blobName);
  }

  @Override
  public long getBlobSize(@NotNull String blobName) {
    return base.getBlobSize(blobName);
  }

  @Override
  public String getBlobString(@NotNull String blobName) {
    Comparable old = getPropertyOldValue(blobName);
    return hasChanges(blobName) || frozen != null && frozen.removed ? (old instanceof String ? (String) old : null) : base.getBlobString(blobName);
  }

  @NotNull
  @Override
  public List<String> getBlobNames() {
    return base.getBlobNames();
  }

  @Override
  public Entity getLink(@NotNull String linkName) {
    return getLinkOldValue(linkName);
  }

  @NotNull
  @Override
  public EntityIterable getLinks(@NotNull String linkName) {
    TransientEntityImpl c = base.current();
    if (frozen != null) {
      LinkChange lc = frozenLinkChange(linkName);
      List<Entity> result = new ArrayList<Entity>();
      if (!frozen.removed) {
        for (Entity t : c.getLinks(linkName)) {
          if (lc == null || !lc.getAddedEntities().contains(t)) {
            result.add(t);
          }
        }
      }
      if (lc != null) {
        result.addAll(lc.getRemovedEntities());
      }
      return new TransientEntityIterable(c.session, result);
    }
    return c.session.oldLinks(c, linkName);
  }

  @NotNull
  @Override
  public EntityIterable getLinks(@NotNull Collection<String> linkNames) {
    return base.getLinks(linkNames);
  }

  @NotNull
  @Override
  public List<String> getLinkNames() {
    return base.getLinkNames();
  }

  private UnsupportedOperationException readonly() {
    return new UnsupportedOperationException("The old state of " + base + " can't be changed");
  }

  @Override
  public boolean setProperty(@NotNull String propertyName, @NotNull Comparable value) {
    throw readonly();
  }

  @Override
  public boolean deleteProperty(@NotNull String propertyName) {
    throw readonly();
  }

  @Override
  public void setBlob(@NotNull String blobName, @NotNull InputStream blob) {
    throw readonly();
  }

  @Override
  public void setBlob(@NotNull String blobName, @NotNull File file) {
    throw readonly();
  }

  @Override
  public boolean setBlobString(@NotNull String blobName, @NotNull String blobString) {
    throw readonly();
  }

  @Override
  public boolean deleteBlob(@NotNull String blobName) {
    throw readonly();
  }

  @Override
  public boolean addLink(@NotNull String linkName, @NotNull Entity target) {
    throw readonly();
  }

  @Override
  public boolean setLink(@NotNull String linkName, Entity target) {
    throw readonly();
  }

  @Override
  public boolean deleteLink(@NotNull String linkName, @NotNull Entity target) {
    throw readonly();
  }

  @Override
  public void deleteLinks(@NotNull String linkName) {
    throw readonly();
  }

  @Override
  public boolean delete() {
    throw readonly();
  }

  @Override
  public int compareTo(@NotNull Entity o) {
    return base.compareTo(o);
  }

  @Override
  public boolean equals(Object obj) {
    return base.equals(obj);
  }

  @Override
  public int hashCode() {
    return base.hashCode();
  }

  @Override
  public String toString() {
    return base + "(old)";
  }
}
