// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import jetbrains.exodus.ByteIterable;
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

  SnapshotEntity(TransientEntityImpl base) {
    this.base = base;
  }

  @NotNull
  @Override
  public TransientEntityStore getStore() {
    return base.getStore();
  }

  @NotNull
  @Override
  public Entity getPersistentEntity() {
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
    return base.isNew();
  }

  @Override
  public boolean isSaved() {
    return base.isSaved();
  }

  @Override
  public boolean isRemoved() {
    return base.isRemoved();
  }

  @Override
  public boolean isReadonly() {
    return true;
  }

  @Override
  public boolean hasChanges() {
    return base.hasChanges();
  }

  @Override
  public boolean hasChanges(String property) {
    return base.hasChanges(property);
  }

  @Override
  public boolean hasChangesExcepting(String[] properties) {
    return base.hasChangesExcepting(properties);
  }

  @NotNull
  @Override
  public EntityIterable getAddedLinks(String name) {
    return base.getAddedLinks(name);
  }

  @NotNull
  @Override
  public EntityIterable getRemovedLinks(String name) {
    return base.getRemovedLinks(name);
  }

  @Override
  public Comparable getPropertyOldValue(String property) {
    return base.getPropertyOldValue(property);
  }

  @Override
  public Entity getLinkOldValue(String link) {
    return base.getLinkOldValue(link);
  }

  @Override
  public ByteIterable getRawProperty(@NotNull String propertyName) {
    return base.getRawProperty(propertyName);
  }

  @Override
  public Comparable getProperty(@NotNull String propertyName) {
    return base.getPropertyOldValue(propertyName);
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
    Comparable old = base.getPropertyOldValue(blobName);
    return base.hasChanges(blobName) ? (old instanceof String ? (String) old : null) : base.getBlobString(blobName);
  }

  @NotNull
  @Override
  public List<String> getBlobNames() {
    return base.getBlobNames();
  }

  @Override
  public Entity getLink(@NotNull String linkName) {
    return base.getLinkOldValue(linkName);
  }

  @NotNull
  @Override
  public EntityIterable getLinks(@NotNull String linkName) {
    TransientEntityImpl c = base.current();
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
