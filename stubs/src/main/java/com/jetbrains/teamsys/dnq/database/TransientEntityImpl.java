// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;
import org.jetbrains.annotations.NotNull;

/**
 * The transient view of one persistent entity in one session. When used on a thread whose
 * current session is another one, every call goes to that session's view of the same entity.
 */
public class TransientEntityImpl implements TransientEntity, TransientEntityChange.SnapshotSource {
  final TransientSessionImpl session;
  PersistentEntity persistent;
  private final String type;

  TransientEntityImpl(TransientSessionImpl session, PersistentEntity persistent) {
    this.session = session;
    this.persistent = persistent;
    this.type = persistent.getType();
  }

  /** This entity as seen from the thread's current session. */
  TransientEntityImpl current() {
    TransientSessionImpl s = session.getStoreImpl().getThreadSessionImpl();
    if (s == null || s == session || !s.isOpened()) {
      return this;
    }
    // read once: the owning session (another thread's) may drop its records meanwhile
    TransientSessionImpl.ChangeRecord record = session.isOpened() ? session.getChangeRecord(this) : null;
    if (record != null && record.isNew) {
      return this;
    }
    return s.wrap(persistent);
  }

  @NotNull
  @Override
  public TransientEntityStore getStore() {
    return session.getStore();
  }

  @NotNull
  @Override
  public PersistentEntity getPersistentEntity() {
    return persistent;
  }

  @NotNull
  @Override
  public EntityId getId() {
    return persistent.getId();
  }

  @NotNull
  @Override
  public String toIdString() {
    return persistent.getId().toString();
  }

  @NotNull
  @Override
  public String getType() {
    return type;
  }

  @Override
  public boolean isNew() {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.session.getChangeRecord(c);
    return r != null && r.isNew && !r.removed;
  }

  @Override
  public boolean isSaved() {
    return !isNew() && !isRemoved();
  }

  @Override
  public boolean isRemoved() {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.session.getChangeRecord(c);
    if (r != null) {
      return r.removed;
    }
    return !c.session.exists(c.persistent);
  }

  @Override
  public boolean isReadonly() {
    return current().session.isReadonly();
  }

  @Override
  public boolean hasChanges() {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.session.getChangeRecord(c);
    return r != null && r.hasChanges();
  }

  @Override
  public boolean hasChanges(String property) {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.session.getChangeRecord(c);
    return r != null && r.hasChanges(property);
  }

  @Override
  public boolean hasChangesExcepting(String[] properties) {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.session.getChangeRecord(c);
    return r != null && r.hasChangesExcepting(properties);
  }

  @NotNull
  @Override
  public EntityIterable getAddedLinks(String name) {
    TransientEntityImpl c = current();
    return c.session.getAddedLinks(c, name);
  }

  @NotNull
  @Override
  public EntityIterable getRemovedLinks(String name) {
    TransientEntityImpl c = current();
    return c.session.getRemovedLinks(c, name);
  }

  @Override
  public Comparable getPropertyOldValue(String property) {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.session.getChangeRecord(c);
    if (r != null && r.oldProperties.containsKey(property)) {
      return r.oldProperties.get(property);
    }
    return c.getProperty(property);
  }

  @Override
  public Entity getLinkOldValue(String link) {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.session.getChangeRecord(c);
    if (r != null && r.oldLinks.containsKey(link)) {
      return r.oldLinks.get(link);
    }
    return c.getLink(link);
  }

  @NotNull
  @Override
  public TransientEntity getSnapshot() {
    return new SnapshotEntity(this);
  }

  @NotNull
  @Override
  public TransientEntity getDetachedSnapshot() {
    TransientSessionImpl.ChangeRecord r = session.getChangeRecord(this);
    return new SnapshotEntity(this, r == null ? new TransientSessionImpl.ChangeRecord(this) : r.copy());
  }

  // ---- reads

  @Override
  public ByteIterable getRawProperty(@NotNull String propertyName) {
    TransientEntityImpl c = current();
    if (c.removedRecord() != null) {
      return null;
    }
    return c.persistent.getRawProperty(propertyName);
  }

  @Override
  public Comparable getProperty(@NotNull String propertyName) {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.removedRecord();
    if (r != null) {
      return r.oldProperties.get(propertyName);
    }
    return c.persistent.getProperty(propertyName);
  }

  @NotNull
  @Override
  public List<String> getPropertyNames() {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.removedRecord();
    if (r != null) {
      return new ArrayList<String>(r.oldProperties.keySet());
    }
    return c.persistent.getPropertyNames();
  }

  @Override
  public InputStream getBlob(@NotNull String blobName) {
    TransientEntityImpl c = current();
    if (c.removedRecord() != null) {
      return null;
    }
    return c.persistent.getBlob(blobName);
  }

  @Override
  public long getBlobSize(@NotNull String blobName) {
    TransientEntityImpl c = current();
    if (c.removedRecord() != null) {
      return -1;
    }
    return c.persistent.getBlobSize(blobName);
  }

  @Override
  public String getBlobString(@NotNull String blobName) {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.removedRecord();
    if (r != null) {
      Comparable old = r.oldProperties.get(blobName);
      return old instanceof String ? (String) old : null;
    }
    return c.persistent.getBlobString(blobName);
  }

  @NotNull
  @Override
  public List<String> getBlobNames() {
    TransientEntityImpl c = current();
    if (c.removedRecord() != null) {
      return new ArrayList<String>();
    }
    return c.persistent.getBlobNames();
  }

  @Override
  public Entity getLink(@NotNull String linkName) {
    TransientEntityImpl c = current();
    TransientSessionImpl.ChangeRecord r = c.removedRecord();
    if (r != null) {
      return r.oldLinks.get(linkName);
    }
    Entity target = c.persistent.getLink(linkName);
    return target == null ? null : c.session.wrap((PersistentEntity) target);
  }

  @NotNull
  @Override
  public EntityIterable getLinks(@NotNull String linkName) {
    TransientEntityImpl c = current();
    if (c.removedRecord() != null) {
      return c.session.removedLinks(c, linkName);
    }
    return TransientEntityIterable.of(c.session, c.persistent.getLinks(linkName));
  }

  @NotNull
  @Override
  public EntityIterable getLinks(@NotNull Collection<String> linkNames) {
    TransientEntityImpl c = current();
    return TransientEntityIterable.of(c.session, c.persistent.getLinks(linkNames));
  }

  @NotNull
  @Override
  public List<String> getLinkNames() {
    TransientEntityImpl c = current();
    return c.persistent.getLinkNames();
  }

  private TransientSessionImpl.ChangeRecord removedRecord() {
    TransientSessionImpl.ChangeRecord r = session.getChangeRecord(this);
    return r != null && r.removed ? r : null;
  }

  // ---- writes

  @Override
  public boolean setProperty(@NotNull final String propertyName, @NotNull final Comparable value) {
    TransientEntityImpl c = current();
    return c.session.setProperty(c, propertyName, value);
  }

  @Override
  public boolean deleteProperty(@NotNull String propertyName) {
    TransientEntityImpl c = current();
    return c.session.deleteProperty(c, propertyName);
  }

  @Override
  public void setBlob(@NotNull String blobName, @NotNull InputStream blob) {
    TransientEntityImpl c = current();
    try {
      c.session.setBlob(c, blobName, readAll(blob));
    } catch (IOException e) {
      throw new ExodusException(e);
    }
  }

  @Override
  public void setBlob(@NotNull String blobName, @NotNull File file) {
    TransientEntityImpl c = current();
    try {
      c.session.setBlob(c, blobName, Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      throw new ExodusException(e);
    }
  }

  @Override
  public boolean setBlobString(@NotNull String blobName, @NotNull String blobString) {
    TransientEntityImpl c = current();
    return c.session.setBlobString(c, blobName, blobString);
  }

  @Override
  public boolean deleteBlob(@NotNull String blobName) {
    TransientEntityImpl c = current();
    return c.session.deleteBlob(c, blobName);
  }

  @Override
  public boolean addLink(@NotNull String linkName, @NotNull Entity target) {
    TransientEntityImpl c = current();
    return c.session.addLink(c, linkName, c.session.toTransient(target));
  }

  @Override
  public boolean setLink(@NotNull String linkName, Entity target) {
    TransientEntityImpl c = current();
    return c.session.setLink(c, linkName, target == null ? null : c.session.toTransient(target));
  }

  @Override
  public boolean deleteLink(@NotNull String linkName, @NotNull Entity target) {
    TransientEntityImpl c = current();
    return c.session.deleteLink(c, linkName, c.session.toTransient(target));
  }

  @Override
  public void deleteLinks(@NotNull String linkName) {
    TransientEntityImpl c = current();
    c.session.deleteLinks(c, linkName);
  }

  /** This entity was taken from its parent: it is removed at flush unless it has a parent again. */
  public void orphaned() {
    TransientEntityImpl c = current();
    c.session.orphaned(c);
  }

  @Override
  public boolean delete() {
    TransientEntityImpl c = current();
    return c.session.deleteEntity(c);
  }

  static byte[] readAll(InputStream in) throws IOException {
    try {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  static InputStream stream(byte[] bytes) {
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public int compareTo(@NotNull Entity o) {
    return getId().compareTo(o.getId());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Entity)) {
      return false;
    }
    Entity that = (Entity) obj;
    if (that instanceof SnapshotEntity) {
      that = ((SnapshotEntity) that).base;
    }
    return getId().equals(that.getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return type + "[" + getId() + "]";
  }
}
