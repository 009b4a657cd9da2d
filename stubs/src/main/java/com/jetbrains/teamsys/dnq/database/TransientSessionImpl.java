// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.*;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.exodus.database.*;
import jetbrains.exodus.database.exceptions.*;
import jetbrains.exodus.entitystore.*;
import jetbrains.exodus.query.metadata.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A session over one Xodus transaction. Every change is written to the transaction at once (so
 * queries see it) and logged; flush() runs the listeners and the constraint checks and then
 * writes the transaction; if another transaction wrote first, the log is replayed on the fresh
 * snapshot and the write is tried again.
 */
public class TransientSessionImpl implements TransientStoreSession, TransientChangesTracker {
  /** The store the thread was bound to before this session began (see DnqUtils.bindThreadStore). */
  jetbrains.exodus.database.TransientEntityStore previousThreadStore;

  private static final int MAX_FLUSH_ATTEMPTS = 10;

  interface Op {
    void apply(PersistentStoreTransaction txn);
  }

  /** What the session did to one entity. */
  static class ChangeRecord {
    final TransientEntityImpl entity;
    boolean isNew;
    boolean removed;
    final Map<String, Comparable> oldProperties = new LinkedHashMap<String, Comparable>();
    final Map<String, Entity> oldLinks = new LinkedHashMap<String, Entity>();
    final Map<String, LinkChange> links = new LinkedHashMap<String, LinkChange>();

    ChangeRecord(TransientEntityImpl entity) {
      this.entity = entity;
    }

    /** A copy that later changes of the session don't touch. */
    ChangeRecord copy() {
      ChangeRecord c = new ChangeRecord(entity);
      c.isNew = isNew;
      c.removed = removed;
      c.oldProperties.putAll(oldProperties);
      c.oldLinks.putAll(oldLinks);
      for (Map.Entry<String, LinkChange> e : links.entrySet()) {
        LinkChange lc = new LinkChange(e.getKey());
        for (TransientEntity t : e.getValue().getAddedEntities()) {
          lc.addAdded(t);
        }
        for (TransientEntity t : e.getValue().getRemovedEntities()) {
          lc.addRemoved(t);
        }
        c.links.put(e.getKey(), lc);
      }
      return c;
    }

    boolean hasChanges() {
      if (isNew || removed || !oldProperties.isEmpty()) {
        return true;
      }
      for (LinkChange lc : links.values()) {
        if (!lc.isEmpty()) {
          return true;
        }
      }
      return false;
    }

    boolean hasChanges(String name) {
      if (oldProperties.containsKey(name)) {
        return true;
      }
      LinkChange lc = links.get(name);
      return lc != null && !lc.isEmpty();
    }

    boolean hasChangesExcepting(String[] names) {
      Set<String> except = new HashSet<String>(Arrays.asList(names));
      for (String p : oldProperties.keySet()) {
        if (!except.contains(p)) {
          return true;
        }
      }
      for (Map.Entry<String, LinkChange> e : links.entrySet()) {
        if (!except.contains(e.getKey()) && !e.getValue().isEmpty()) {
          return true;
        }
      }
      return false;
    }
  }

  private final TransientEntityStoreImpl store;
  private PersistentStoreTransaction txn;
  private final boolean readonly;
  private final Map<EntityId, TransientEntityImpl> wrappers = new HashMap<EntityId, TransientEntityImpl>();
  private Map<TransientEntityImpl, ChangeRecord> changes = new LinkedHashMap<TransientEntityImpl, ChangeRecord>();
  /** Children taken from their parent in this session: removed at flush unless given a parent again. */
  private final Set<TransientEntityImpl> orphans = new LinkedHashSet<TransientEntityImpl>();
  private Map<TransientEntityImpl, ChangeRecord> flushedChanges = null;
  private List<Op> ops = new ArrayList<Op>();
  private boolean opened = true;
  private Runnable upgradeHook;

  TransientSessionImpl(TransientEntityStoreImpl store, boolean readonly) {
    this.store = store;
    this.readonly = readonly;
    PersistentEntityStoreImpl ps = store.getPersistentStore();
    this.txn = readonly ? ps.beginReadonlyTransaction() : ps.beginTransaction();
  }

  TransientEntityStoreImpl getStoreImpl() {
    return store;
  }

  PersistentStoreTransaction persistentTxn() {
    return txn;
  }

  // ---- wrapping

  TransientEntityImpl wrap(PersistentEntity e) {
    TransientEntityImpl w = wrappers.get(e.getId());
    if (w == null) {
      w = new TransientEntityImpl(this, e);
      wrappers.put(e.getId(), w);
    }
    return w;
  }

  TransientEntityImpl toTransient(Entity e) {
    if (e instanceof SnapshotEntity) {
      e = ((SnapshotEntity) e).base;
    }
    if (e instanceof TransientEntityImpl) {
      TransientEntityImpl t = (TransientEntityImpl) e;
      return t.session == this ? t : wrap(t.persistent);
    }
    if (e instanceof PersistentEntity) {
      return wrap((PersistentEntity) e);
    }
    if (e instanceof TransientEntity) {
      return wrap((PersistentEntity) ((TransientEntity) e).getPersistentEntity());
    }
    throw new IllegalArgumentException("Not an entity of this store: " + e);
  }

  boolean exists(PersistentEntity e) {
    try {
      return txn.getEntity(e.getId()) != null;
    } catch (EntityRemovedInDatabaseException ex) {
      return false;
    }
  }

  ChangeRecord getChangeRecord(TransientEntityImpl e) {
    ChangeRecord r = changes.get(e);
    if (r == null && flushedChanges != null) {
      r = flushedChanges.get(e);
    }
    return r;
  }

  private ChangeRecord record(TransientEntityImpl e) {
    checkWritable(e);
    ChangeRecord r = changes.get(e);
    if (r == null) {
      r = new ChangeRecord(e);
      changes.put(e, r);
    }
    return r;
  }

  private void checkWritable(TransientEntityImpl e) {
    if (!opened) {
      throw new IllegalStateException("The session is closed");
    }
    if (readonly) {
      throw new ReadonlyTransactionException("Can't change " + e + " in a read-only session");
    }
    ChangeRecord r = changes.get(e);
    if (r != null && r.removed) {
      throw new EntityRemovedException(e);
    }
  }

  private void apply(Op op) {
    op.apply(txn);
    ops.add(op);
  }

  private LinkChange linkChange(ChangeRecord r, String name) {
    LinkChange lc = r.links.get(name);
    if (lc == null) {
      lc = new LinkChange(name);
      r.links.put(name, lc);
    }
    return lc;
  }

  // ---- changes, called by TransientEntityImpl

  boolean setProperty(final TransientEntityImpl e, final String name, final Comparable value) {
    ChangeRecord r = record(e);
    Comparable old = e.persistent.getProperty(name);
    if (old != null && old.equals(value)) {
      return false;
    }
    if (!r.oldProperties.containsKey(name)) {
      r.oldProperties.put(name, old);
    }
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.setProperty(name, value);
      }
    });
    return true;
  }

  boolean deleteProperty(final TransientEntityImpl e, final String name) {
    ChangeRecord r = record(e);
    Comparable old = e.persistent.getProperty(name);
    if (old == null) {
      return false;
    }
    if (!r.oldProperties.containsKey(name)) {
      r.oldProperties.put(name, old);
    }
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.deleteProperty(name);
      }
    });
    return true;
  }

  void setBlob(final TransientEntityImpl e, final String name, final byte[] content) {
    ChangeRecord r = record(e);
    if (!r.oldProperties.containsKey(name)) {
      r.oldProperties.put(name, e.persistent.getBlobString(name));
    }
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.setBlob(name, TransientEntityImpl.stream(content));
      }
    });
  }

  boolean setBlobString(final TransientEntityImpl e, final String name, final String value) {
    ChangeRecord r = record(e);
    String old = e.persistent.getBlobString(name);
    if (old != null && old.equals(value)) {
      return false;
    }
    if (!r.oldProperties.containsKey(name)) {
      r.oldProperties.put(name, old);
    }
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.setBlobString(name, value);
      }
    });
    return true;
  }

  boolean deleteBlob(final TransientEntityImpl e, final String name) {
    ChangeRecord r = record(e);
    if (!e.persistent.getBlobNames().contains(name)) {
      return false;
    }
    if (!r.oldProperties.containsKey(name)) {
      r.oldProperties.put(name, e.persistent.getBlobString(name));
    }
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.deleteBlob(name);
      }
    });
    return true;
  }

  private void rememberOldLink(ChangeRecord r, TransientEntityImpl e, String name) {
    if (!r.oldLinks.containsKey(name)) {
      Entity old = e.persistent.getLink(name);
      r.oldLinks.put(name, old == null ? null : wrap((PersistentEntity) old));
    }
  }

  boolean addLink(final TransientEntityImpl e, final String name, final TransientEntityImpl target) {
    ChangeRecord r = record(e);
    rememberOldLink(r, e, name);
    if (e.persistent.getLinks(name).contains(target.persistent)) {
      return false;
    }
    linkChange(r, name).addAdded(target);
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.addLink(name, target.persistent);
      }
    });
    return true;
  }

  boolean setLink(final TransientEntityImpl e, final String name, final TransientEntityImpl target) {
    ChangeRecord r = record(e);
    rememberOldLink(r, e, name);
    Entity old = e.persistent.getLink(name);
    if (old == null && target == null) {
      return false;
    }
    if (old != null && target != null && old.getId().equals(target.getId())) {
      return false;
    }
    LinkChange lc = linkChange(r, name);
    for (Entity o : e.persistent.getLinks(name)) {
      lc.addRemoved(wrap((PersistentEntity) o));
    }
    if (target != null) {
      lc.addAdded(target);
    }
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        if (target == null) {
          e.persistent.deleteLinks(name);
        } else {
          e.persistent.setLink(name, target.persistent);
        }
      }
    });
    return true;
  }

  boolean deleteLink(final TransientEntityImpl e, final String name, final TransientEntityImpl target) {
    ChangeRecord r = record(e);
    rememberOldLink(r, e, name);
    if (!e.persistent.getLinks(name).contains(target.persistent)) {
      return false;
    }
    linkChange(r, name).addRemoved(target);
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.deleteLink(name, target.persistent);
      }
    });
    return true;
  }

  void deleteLinks(final TransientEntityImpl e, final String name) {
    ChangeRecord r = record(e);
    rememberOldLink(r, e, name);
    List<TransientEntityImpl> targets = new ArrayList<TransientEntityImpl>();
    for (Entity o : e.persistent.getLinks(name)) {
      targets.add(wrap((PersistentEntity) o));
    }
    if (targets.isEmpty()) {
      return;
    }
    LinkChange lc = linkChange(r, name);
    for (TransientEntityImpl t : targets) {
      lc.addRemoved(t);
    }
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.deleteLinks(name);
      }
    });
  }

  /**
   * Removes the entity: the type's delete hooks run, aggregated children and links marked
   * cascade are removed too, the links pointing here are cleared (or their owners removed, as the
   * model says); links that must fail are left for the flush to report.
   */
  boolean deleteEntity(final TransientEntityImpl e) {
    ChangeRecord existing = changes.get(e);
    if (existing != null && existing.removed) {
      return false;
    }
    checkWritable(e);
    store.beforeRemove(e);
    ChangeRecord r = record(e);
    for (String p : e.persistent.getPropertyNames()) {
      if (!r.oldProperties.containsKey(p)) {
        r.oldProperties.put(p, e.persistent.getProperty(p));
      }
    }
    for (String l : e.persistent.getLinkNames()) {
      rememberOldLink(r, e, l);
    }
    List<TransientEntityImpl> cascade = new ArrayList<TransientEntityImpl>();
    ModelMetaData mmd = store.getModelMetaData();
    EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(e.getType());
    if (emd != null) {
      for (AssociationEndMetaData end : store.getAssociationEnds(emd)) {
        String name = end.getName();
        List<TransientEntityImpl> targets = new ArrayList<TransientEntityImpl>();
        for (Entity t : e.persistent.getLinks(name)) {
          targets.add(wrap((PersistentEntity) t));
        }
        AssociationMetaData amd = end.getAssociationMetaData();
        AssociationEndMetaData opposite = amd == null || amd.getType() == AssociationType.Directed ? null : amd.getOppositeEnd(end);
        for (TransientEntityImpl t : targets) {
          ChangeRecord tr = changes.get(t);
          if (tr != null && tr.removed) {
            // removed already (the parent whose removal removes this one): nothing to unlink
            continue;
          }
          if (end.getCascadeDelete() || end.getAssociationEndType() == AssociationEndType.ParentEnd) {
            cascade.add(t);
          } else if (opposite != null) {
            deleteLink(t, opposite.getName(), e);
          }
        }
      }
      Map<String, Set<String>> incoming = emd.getIncomingAssociations(mmd);
      if (incoming != null) {
        for (Map.Entry<String, Set<String>> in : incoming.entrySet()) {
          // the model's incoming associations: the type of the linking entities -> its link names
          for (String linkName : in.getValue()) {
            String sourceType = in.getKey();
            EntityMetaData smd = mmd.getEntityMetaData(sourceType);
            AssociationEndMetaData send = smd == null ? null : smd.getAssociationEndMetaData(linkName);
            List<TransientEntityImpl> sources = new ArrayList<TransientEntityImpl>();
            for (Entity s : txn.findLinks(sourceType, e.persistent, linkName)) {
              sources.add(wrap((PersistentEntity) s));
            }
            for (TransientEntityImpl s : sources) {
              ChangeRecord sr = changes.get(s);
              if (sr != null && sr.removed) {
                continue;
              }
              if (send != null && send.getTargetCascadeDelete()) {
                cascade.add(s);
              } else if (send != null && (send.getTargetClearOnDelete() || send.getAssociationEndType() == AssociationEndType.ChildEnd
                  || send.getAssociationEndType() == AssociationEndType.UndirectedAssociationEnd)) {
                deleteLink(s, linkName, e);
              }
            }
          }
        }
      }
    }
    r.removed = true;
    apply(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent.delete();
      }
    });
    for (TransientEntityImpl c : cascade) {
      ChangeRecord cr = changes.get(c);
      if (cr == null || !cr.removed) {
        deleteEntity(c);
      }
    }
    return true;
  }

  EntityIterable getAddedLinks(TransientEntityImpl e, String name) {
    ChangeRecord r = getChangeRecord(e);
    LinkChange lc = r == null ? null : r.links.get(name);
    return new TransientEntityIterable(this, lc == null ? new ArrayList<Entity>() : new ArrayList<Entity>(lc.getAddedEntities()));
  }

  EntityIterable getRemovedLinks(TransientEntityImpl e, String name) {
    ChangeRecord r = getChangeRecord(e);
    LinkChange lc = r == null ? null : r.links.get(name);
    return new TransientEntityIterable(this, lc == null ? new ArrayList<Entity>() : new ArrayList<Entity>(lc.getRemovedEntities()));
  }

  /** The links of a removed entity as they were before it was removed. */
  EntityIterable removedLinks(TransientEntityImpl e, String name) {
    return getRemovedLinks(e, name);
  }

  /** The links as they were before the session's changes. */
  EntityIterable oldLinks(TransientEntityImpl e, String name) {
    ChangeRecord r = getChangeRecord(e);
    LinkChange lc = r == null ? null : r.links.get(name);
    if (lc == null || lc.isEmpty()) {
      return e.getLinks(name);
    }
    List<Entity> result = new ArrayList<Entity>();
    if (!r.removed) {
      for (Entity t : e.getLinks(name)) {
        if (!lc.getAddedEntities().contains(t)) {
          result.add(t);
        }
      }
    }
    result.addAll(lc.getRemovedEntities());
    return new TransientEntityIterable(this, result);
  }

  // ---- TransientChangesTracker

  @NotNull
  @Override
  public Set<TransientEntityChange> getChangesDescription() {
    return describe(changes);
  }

  private Set<TransientEntityChange> describe(Map<TransientEntityImpl, ChangeRecord> records) {
    Set<TransientEntityChange> result = new LinkedHashSet<TransientEntityChange>();
    for (ChangeRecord r : records.values()) {
      if (r.isNew && r.removed) {
        continue;
      }
      if (!r.hasChanges()) {
        continue;
      }
      EntityChangeType type = r.removed ? EntityChangeType.REMOVE : (r.isNew ? EntityChangeType.ADD : EntityChangeType.UPDATE);
      Map<String, LinkChange> links = new LinkedHashMap<String, LinkChange>();
      for (Map.Entry<String, LinkChange> lc : r.links.entrySet()) {
        if (!lc.getValue().isEmpty()) {
          links.put(lc.getKey(), lc.getValue());
        }
      }
      result.add(new TransientEntityChange(this, r.entity, new LinkedHashSet<String>(r.oldProperties.keySet()), links, type));
    }
    return result;
  }

  @NotNull
  @Override
  public Set<TransientEntity> getChangedEntities() {
    Set<TransientEntity> result = new LinkedHashSet<TransientEntity>();
    for (ChangeRecord r : changes.values()) {
      if (r.hasChanges()) {
        result.add(r.entity);
      }
    }
    return result;
  }

  @Override
  public boolean areThereChanges() {
    for (ChangeRecord r : changes.values()) {
      if (r.hasChanges()) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  @Override
  public TransientChangesTracker getTransientChangesTracker() {
    return this;
  }

  // ---- flush / revert / commit / abort

  void orphaned(TransientEntityImpl child) {
    orphans.add(child);
  }

  @Override
  public boolean flush() {
    checkOpened();
    if (readonly) {
      if (!ops.isEmpty()) {
        throw new ReadonlyTransactionException("A read-only session has changes");
      }
      return true;
    }
    if (!areThereChanges() && ops.isEmpty()) {
      // Nothing to write: the session still moves on to the newest state of the store, as after a write.
      if (!txn.isReadonly()) {
        txn.revert();
      }
      return true;
    }
    if (upgradeHook != null) {
      Runnable hook = upgradeHook;
      upgradeHook = null;
      hook.run();
    }
    for (TransientEntityImpl orphan : orphans) {
      if (!orphan.isRemoved() && store.hasNoParent(orphan)) {
        orphan.delete();
      }
    }
    orphans.clear();
    Set<TransientEntityChange> description = getChangesDescription();
    store.fireBeforeFlushBeforeConstraints(this, description);
    Set<TransientEntityImpl> triggered = new HashSet<TransientEntityImpl>();
    for (int round = 0; round < MAX_FLUSH_ATTEMPTS; round++) {
      List<TransientEntityImpl> toTrigger = new ArrayList<TransientEntityImpl>();
      for (ChangeRecord r : changes.values()) {
        if (!r.removed && r.hasChanges() && triggered.add(r.entity)) {
          toTrigger.add(r.entity);
        }
      }
      if (toTrigger.isEmpty()) {
        break;
      }
      for (TransientEntityImpl e : toTrigger) {
        store.beforeFlush(e);
      }
    }
    description = getChangesDescription();
    Set<DataIntegrityViolationException> violations = store.checkConstraints(this, changes.values());
    if (!violations.isEmpty()) {
      store.fireAfterConstraintsFail(this, violations);
      throw new ConstraintsValidationException(violations);
    }
    store.fireBeforeFlushAfterConstraints(this, description);
    writeToStore();
    flushedChanges = changes;
    changes = new LinkedHashMap<TransientEntityImpl, ChangeRecord>();
    try {
      store.fireFlushed(this, description);
    } finally {
      flushedChanges = null;
    }
    return true;
  }

  private void writeToStore() {
    for (int attempt = 0; ; attempt++) {
      if (txn.flush()) {
        ops = new ArrayList<Op>();
        return;
      }
      if (attempt >= MAX_FLUSH_ATTEMPTS) {
        throw new ExodusException("Can't flush the session: other transactions keep changing the same data");
      }
      txn.revert();
      for (TransientEntityImpl e : changes.keySet()) {
        ChangeRecord r = changes.get(e);
        if (r.isNew) {
          wrappers.remove(e.persistent.getId());
        }
      }
      for (Op op : ops) {
        op.apply(txn);
      }
      for (ChangeRecord r : changes.values()) {
        if (r.isNew) {
          wrappers.put(r.entity.persistent.getId(), r.entity);
        }
      }
    }
  }

  @Override
  public void revert() {
    checkOpened();
    txn.revert();
    ops = new ArrayList<Op>();
    for (ChangeRecord r : changes.values()) {
      if (r.isNew) {
        wrappers.remove(r.entity.persistent.getId());
      }
    }
    changes = new LinkedHashMap<TransientEntityImpl, ChangeRecord>();
  }

  @Override
  public boolean commit() {
    checkOpened();
    try {
      flush();
      // listeners called after the write may have changed more: those changes are written too
      for (int round = 0; areThereChanges(); round++) {
        if (round >= MAX_FLUSH_ATTEMPTS) {
          throw new IllegalStateException("The listeners of the flush keep changing data");
        }
        flush();
      }
    } catch (RuntimeException ex) {
      abort();
      throw ex;
    }
    opened = false;
    try {
      txn.abort();
    } finally {
      store.unbind(this);
    }
    return true;
  }

  @Override
  public void abort() {
    if (!opened) {
      return;
    }
    opened = false;
    try {
      txn.abort();
    } finally {
      store.unbind(this);
    }
  }

  private void checkOpened() {
    if (!opened) {
      throw new IllegalStateException("The session is closed");
    }
  }

  @Override
  public boolean isOpened() {
    return opened;
  }

  @Override
  public boolean isFinished() {
    return !opened;
  }

  @Override
  public boolean isIdempotent() {
    return ops.isEmpty();
  }

  @Override
  public boolean isReadonly() {
    return readonly;
  }

  @Override
  public void setUpgradeHook(@Nullable Runnable hook) {
    this.upgradeHook = hook;
  }

  // ---- StoreTransaction

  @NotNull
  @Override
  public TransientEntityStore getStore() {
    return store;
  }

  @NotNull
  @Override
  public StoreTransaction getPersistentTransaction() {
    return txn;
  }

  @NotNull
  @Override
  public TransientEntity newEntity(@NotNull final String entityType) {
    if (readonly) {
      throw new ReadonlyTransactionException("Can't create " + entityType + " in a read-only session");
    }
    checkOpened();
    PersistentEntity pe = txn.newEntity(entityType);
    final TransientEntityImpl e = wrap(pe);
    ChangeRecord r = record(e);
    r.isNew = true;
    ops.add(new Op() {
      public void apply(PersistentStoreTransaction t) {
        e.persistent = t.newEntity(entityType);
      }
    });
    return e;
  }

  @NotNull
  @Override
  public TransientEntity newEntity(@NotNull Entity persistentEntity) {
    return toTransient(persistentEntity);
  }

  @Override
  public void saveEntity(@NotNull Entity entity) {
    txn.saveEntity(toTransient(entity).persistent);
  }

  @Override
  public TransientEntity getEntity(@NotNull EntityId id) {
    return wrap((PersistentEntity) txn.getEntity(id));
  }

  @NotNull
  @Override
  public List<String> getEntityTypes() {
    return txn.getEntityTypes();
  }

  private EntityIterable w(EntityIterable it) {
    return TransientEntityIterable.of(this, it);
  }

  private static EntityIterable u(EntityIterable it) {
    return it instanceof TransientEntityIterable && ((TransientEntityIterable) it).getWrapped() != null ? ((TransientEntityIterable) it).getWrapped() : it;
  }

  @NotNull
  @Override
  public EntityIterable getAll(@NotNull String entityType) {
    return w(txn.getAll(entityType));
  }

  @NotNull
  @Override
  public EntityIterable getSingletonIterable(@NotNull Entity entity) {
    return w(txn.getSingletonIterable(toTransient(entity).persistent));
  }

  @NotNull
  @Override
  public EntityIterable find(@NotNull String entityType, @NotNull String propertyName, @NotNull Comparable value) {
    return w(txn.find(entityType, propertyName, value));
  }

  @NotNull
  @Override
  public EntityIterable find(@NotNull String entityType, @NotNull String propertyName, @NotNull Comparable minValue, @NotNull Comparable maxValue) {
    return w(txn.find(entityType, propertyName, minValue, maxValue));
  }

  @NotNull
  @Override
  public EntityIterable findStartingWith(@NotNull String entityType, @NotNull String propertyName, @NotNull String value) {
    return w(txn.findStartingWith(entityType, propertyName, value));
  }

  @NotNull
  @Override
  public EntityIterable findIds(@NotNull String entityType, long minValue, long maxValue) {
    return w(txn.findIds(entityType, minValue, maxValue));
  }

  @NotNull
  @Override
  public EntityIterable findWithProp(@NotNull String entityType, @NotNull String propertyName) {
    return w(txn.findWithProp(entityType, propertyName));
  }

  @NotNull
  @Override
  public EntityIterable findWithBlob(@NotNull String entityType, @NotNull String blobName) {
    return w(txn.findWithBlob(entityType, blobName));
  }

  @NotNull
  @Override
  public EntityIterable findLinks(@NotNull String entityType, @NotNull Entity entity, @NotNull String linkName) {
    return w(txn.findLinks(entityType, toTransient(entity).persistent, linkName));
  }

  @NotNull
  @Override
  public EntityIterable findLinks(@NotNull String entityType, @NotNull EntityIterable entities, @NotNull String linkName) {
    return w(txn.findLinks(entityType, u(entities), linkName));
  }

  @NotNull
  @Override
  public EntityIterable findWithLinks(@NotNull String entityType, @NotNull String linkName) {
    return w(txn.findWithLinks(entityType, linkName));
  }

  @NotNull
  @Override
  public EntityIterable findWithLinks(@NotNull String entityType, @NotNull String linkName, @NotNull String oppositeEntityType, @NotNull String oppositeLinkName) {
    return w(txn.findWithLinks(entityType, linkName, oppositeEntityType, oppositeLinkName));
  }

  @NotNull
  @Override
  public EntityIterable sort(@NotNull String entityType, @NotNull String propertyName, boolean ascending) {
    return w(txn.sort(entityType, propertyName, ascending));
  }

  @NotNull
  @Override
  public EntityIterable sort(@NotNull String entityType, @NotNull String propertyName, @NotNull EntityIterable rightOrder, boolean ascending) {
    return w(txn.sort(entityType, propertyName, u(rightOrder), ascending));
  }

  @NotNull
  @Override
  public EntityIterable sortLinks(@NotNull String entityType, @NotNull EntityIterable sortedLinks, boolean isMultiple, @NotNull String linkName, @NotNull EntityIterable rightOrder) {
    return w(txn.sortLinks(entityType, u(sortedLinks), isMultiple, linkName, u(rightOrder)));
  }

  @NotNull
  @Override
  public EntityIterable sortLinks(@NotNull String entityType, @NotNull EntityIterable sortedLinks, boolean isMultiple, @NotNull String linkName, @NotNull EntityIterable rightOrder, @NotNull String oppositeEntityType, @NotNull String oppositeLinkName) {
    return w(txn.sortLinks(entityType, u(sortedLinks), isMultiple, linkName, u(rightOrder), oppositeEntityType, oppositeLinkName));
  }

  @NotNull
  @Override
  public EntityIterable mergeSorted(@NotNull List<EntityIterable> sorted, @NotNull Comparator<Entity> comparator) {
    List<EntityIterable> unwrapped = new ArrayList<EntityIterable>();
    for (EntityIterable it : sorted) {
      unwrapped.add(u(it));
    }
    return w(txn.mergeSorted(unwrapped, comparator));
  }

  @NotNull
  @Override
  public EntityId toEntityId(@NotNull String representation) {
    return txn.toEntityId(representation);
  }

  @NotNull
  @Override
  public Sequence getSequence(@NotNull String sequenceName) {
    return txn.getSequence(sequenceName);
  }

  @Override
  public void setQueryCancellingPolicy(QueryCancellingPolicy policy) {
    txn.setQueryCancellingPolicy(policy);
  }

  @Override
  public QueryCancellingPolicy getQueryCancellingPolicy() {
    return txn.getQueryCancellingPolicy();
  }

  @NotNull
  @Override
  public StoreTransaction getSnapshot() {
    return txn.getSnapshot();
  }

  @NotNull
  @Override
  public EntityIterable createPersistentEntityIterableWrapper(@NotNull EntityIterable wrappedIterable) {
    return TransientEntityIterable.of(this, u(wrappedIterable));
  }

  @Override
  public String toString() {
    return "TransientSession" + (readonly ? "(readonly)" : "") + (opened ? "" : "(closed)");
  }
}
