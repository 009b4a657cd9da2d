// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.database.*;
import jetbrains.exodus.database.exceptions.*;
import jetbrains.exodus.entitystore.*;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.metadata.*;
import jetbrains.teamsys.dnq.runtime.queries.TransientQueryEngine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The transient store over a Xodus PersistentEntityStore: opens sessions bound to the current
 * thread, holds the model metadata, the query engine, the session listeners and the classes of
 * the entity types, and checks the model's constraints when a session flushes.
 */
public class TransientEntityStoreImpl implements TransientEntityStore {
  private PersistentEntityStoreImpl persistentStore;
  private ModelMetaData modelMetaData;
  private QueryEngine queryEngine;
  private jetbrains.teamsys.dnq.runtime.util.TransientQueryCancellingPolicyProvider queryCancellingPolicyProvider;
  private final CopyOnWriteArrayList<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<TransientStoreSessionListener>();
  private final ThreadLocal<Deque<TransientSessionImpl>> threadSessions = new ThreadLocal<Deque<TransientSessionImpl>>() {
    @Override
    protected Deque<TransientSessionImpl> initialValue() {
      return new ArrayDeque<TransientSessionImpl>();
    }
  };
  private final Map<String, List<EntityLifecycle>> lifecycles = new ConcurrentHashMap<String, List<EntityLifecycle>>();
  private final Map<String, Set<String>> requiredIfProperties = new ConcurrentHashMap<String, Set<String>>();
  private final Map<String, Map<String, List<PropertyConstraint>>> propertyConstraints = new ConcurrentHashMap<String, Map<String, List<PropertyConstraint>>>();
  private final Map<String, MessageBuilder> incomingLinkMessages = new ConcurrentHashMap<String, MessageBuilder>();
  private final Map<Class<?>, Object> persistentClassInstances = new ConcurrentHashMap<Class<?>, Object>();
  private volatile boolean open = true;
  private volatile boolean uniqueIndexesRemoved = false;

  public TransientEntityStoreImpl() {
  }

  public TransientEntityStoreImpl(@NotNull PersistentEntityStoreImpl persistentStore, @Nullable ModelMetaData modelMetaData) {
    setPersistentStore(persistentStore);
    setModelMetaData(modelMetaData);
  }

  public void setPersistentStore(@NotNull PersistentEntityStore persistentStore) {
    this.persistentStore = (PersistentEntityStoreImpl) persistentStore;
    jetbrains.teamsys.dnq.runtime.util.DnqUtils.setTransientStore(this);
  }

  public void setModelMetaData(@Nullable ModelMetaData modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  public void setQueryEngine(@NotNull QueryEngine queryEngine) {
    this.queryEngine = queryEngine;
    if (queryEngine instanceof TransientQueryEngine) {
      ((TransientQueryEngine) queryEngine).setTransientStore(this);
    }
    if (queryEngine.getSortEngine() == null) {
      queryEngine.setSortEngine(new jetbrains.teamsys.dnq.runtime.queries.TransientSortEngine(queryEngine));
    }
  }

  @NotNull
  @Override
  public PersistentEntityStoreImpl getPersistentStore() {
    return persistentStore;
  }

  @NotNull
  @Override
  public QueryEngine getQueryEngine() {
    if (queryEngine == null) {
      synchronized (this) {
        if (queryEngine == null) {
          if (modelMetaData == null) {
            modelMetaData = new ModelMetaDataImpl();
          }
          setQueryEngine(new TransientQueryEngine(modelMetaData, persistentStore));
        }
      }
    }
    return queryEngine;
  }

  @Nullable
  @Override
  public ModelMetaData getModelMetaData() {
    return modelMetaData;
  }

  @NotNull
  @Override
  public String getName() {
    return persistentStore.getName();
  }

  @NotNull
  @Override
  public String getLocation() {
    return persistentStore.getLocation();
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void close() {
    open = false;
    persistentStore.close();
  }

  // ---- sessions

  @Nullable
  TransientSessionImpl getThreadSessionImpl() {
    Deque<TransientSessionImpl> stack = threadSessions.get();
    return stack.isEmpty() ? null : stack.peek();
  }

  @Nullable
  @Override
  public TransientStoreSession getThreadSession() {
    return getThreadSessionImpl();
  }

  @NotNull
  @Override
  public TransientStoreSession getThreadSessionOrThrow() {
    TransientStoreSession s = getThreadSession();
    if (s == null) {
      throw new IllegalStateException("There is no transient session on the current thread");
    }
    return s;
  }

  @NotNull
  @Override
  public TransientStoreSession beginSession() {
    return begin(false);
  }

  @NotNull
  @Override
  public TransientStoreSession beginReadonlySession() {
    return begin(true);
  }

  private TransientStoreSession begin(boolean readonly) {
    if (!open) {
      throw new IllegalStateException("The store is closed");
    }
    TransientSessionImpl s = new TransientSessionImpl(this, readonly);
    // the queries of the session are cancelled by the policy in force when it starts
    if (queryCancellingPolicyProvider != null) {
      jetbrains.exodus.entitystore.QueryCancellingPolicy policy = queryCancellingPolicyProvider.getQueryCancellingPolicy();
      if (policy != null) {
        s.setQueryCancellingPolicy(policy);
      }
    }
    threadSessions.get().push(s);
    // while the session is open the static API works on its store, also where the thread uses another store's
    s.previousThreadStore = jetbrains.teamsys.dnq.runtime.util.DnqUtils.bindThreadStore(this);
    return s;
  }

  public void setQueryCancellingPolicyProvider(jetbrains.teamsys.dnq.runtime.util.TransientQueryCancellingPolicyProvider provider) {
    this.queryCancellingPolicyProvider = provider;
  }

  void unbind(TransientSessionImpl s) {
    threadSessions.get().remove(s);
    jetbrains.teamsys.dnq.runtime.util.DnqUtils.bindThreadStore(s.previousThreadStore);
  }

  @NotNull
  @Override
  public StoreTransaction beginTransaction() {
    return beginSession();
  }

  @NotNull
  @Override
  public StoreTransaction beginExclusiveTransaction() {
    return beginSession();
  }

  @NotNull
  @Override
  public StoreTransaction beginReadonlyTransaction() {
    return beginReadonlySession();
  }

  @Nullable
  @Override
  public StoreTransaction getCurrentTransaction() {
    return getThreadSession();
  }

  // ---- listeners

  @Override
  public void addListener(@NotNull TransientStoreSessionListener listener) {
    // a listener added twice (e.g. by its own start and by the listeners' registrar) is called once
    listeners.addIfAbsent(listener);
  }

  /** Listeners with a priority run in the order of the priority (lower first), before the others. */
  public void addListener(@NotNull TransientStoreSessionListener listener, int priority) {
    listeners.add(Math.max(0, Math.min(priority, listeners.size())), listener);
  }

  @Override
  public void removeListener(@NotNull TransientStoreSessionListener listener) {
    listeners.remove(listener);
  }

  void fireBeforeFlushBeforeConstraints(TransientSessionImpl s, Set<TransientEntityChange> changes) {
    for (TransientStoreSessionListener l : listeners) {
      l.beforeFlushBeforeConstraints(s, changes);
    }
  }

  void fireBeforeFlushAfterConstraints(TransientSessionImpl s, Set<TransientEntityChange> changes) {
    for (TransientStoreSessionListener l : listeners) {
      l.beforeFlushAfterConstraints(s, changes);
    }
  }

  void fireFlushed(TransientSessionImpl s, Set<TransientEntityChange> changes) {
    for (TransientStoreSessionListener l : listeners) {
      l.flushed(s, changes);
    }
  }

  void fireAfterConstraintsFail(TransientSessionImpl s, Set<DataIntegrityViolationException> exceptions) {
    for (TransientStoreSessionListener l : listeners) {
      l.afterConstraintsFail(s, exceptions);
    }
  }

  // ---- entity type classes

  public void registerLifecycle(@NotNull String entityType, @NotNull EntityLifecycle lifecycle) {
    List<EntityLifecycle> list = lifecycles.get(entityType);
    if (list == null) {
      list = new CopyOnWriteArrayList<EntityLifecycle>();
      lifecycles.put(entityType, list);
    }
    if (!list.contains(lifecycle)) {
      list.add(lifecycle);
    }
  }

  /** Properties whose being required is decided per entity by the type's class. */
  public void addRequiredIfProperty(@NotNull String entityType, @NotNull String property) {
    Set<String> set = requiredIfProperties.get(entityType);
    if (set == null) {
      set = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
      requiredIfProperties.put(entityType, set);
    }
    set.add(property);
  }

  public void addPropertyConstraint(@NotNull String entityType, @NotNull String property, @NotNull PropertyConstraint constraint) {
    Map<String, List<PropertyConstraint>> byProperty = propertyConstraints.get(entityType);
    if (byProperty == null) {
      byProperty = new ConcurrentHashMap<String, List<PropertyConstraint>>();
      propertyConstraints.put(entityType, byProperty);
    }
    List<PropertyConstraint> list = byProperty.get(property);
    if (list == null) {
      list = new CopyOnWriteArrayList<PropertyConstraint>();
      byProperty.put(property, list);
    }
    list.add(constraint);
  }

  /**
   * The message that a removal blocked by the link of entities of the source type gives, one per
   * type of the linking entities (the types of the Kotlin model declare it on the link).
   */
  public void setIncomingLinkMessage(@NotNull String sourceType, @NotNull String linkName, @NotNull MessageBuilder builder) {
    incomingLinkMessages.put(sourceType + "\u0000" + linkName, builder);
  }

  public Object getCachedPersistentClassInstance(@NotNull Class<?> clazz) {
    Object instance = persistentClassInstances.get(clazz);
    if (instance == null) {
      try {
        instance = clazz.newInstance();
      } catch (Exception e) {
        throw new IllegalStateException("Can't instantiate " + clazz, e);
      }
      persistentClassInstances.put(clazz, instance);
    }
    return instance;
  }

  public void setCachedPersistentClassInstance(@NotNull Class<?> clazz, @NotNull Object instance) {
    persistentClassInstances.put(clazz, instance);
  }

  List<String> thisAndSuperTypes(String type) {
    List<String> result = new ArrayList<String>();
    EntityMetaData emd = modelMetaData == null ? null : modelMetaData.getEntityMetaData(type);
    if (emd == null) {
      result.add(type);
      return result;
    }
    for (String t : emd.getThisAndSuperTypes()) {
      result.add(t);
    }
    if (!result.contains(type)) {
      result.add(0, type);
    }
    return result;
  }

  Collection<AssociationEndMetaData> getAssociationEnds(EntityMetaData emd) {
    Map<String, AssociationEndMetaData> result = new LinkedHashMap<String, AssociationEndMetaData>();
    for (String t : thisAndSuperTypes(emd.getType())) {
      EntityMetaData md = modelMetaData.getEntityMetaData(t);
      if (md != null) {
        for (AssociationEndMetaData end : md.getAssociationEndsMetaData()) {
          if (!result.containsKey(end.getName())) {
            result.put(end.getName(), end);
          }
        }
      }
    }
    return result.values();
  }

  private List<EntityLifecycle> lifecyclesOf(String type) {
    List<EntityLifecycle> result = new ArrayList<EntityLifecycle>();
    // Only the most specific persistent class: it extends those of the super types and calls them.
    boolean hasPersistentClass = false;
    for (String t : thisAndSuperTypes(type)) {
      BasePersistentClassImpl mpsClass = hasPersistentClass ? null : jetbrains.teamsys.dnq.runtime.util.DnqUtils.findPersistentClassInstance(t);
      if (mpsClass != null) {
        hasPersistentClass = true;
        result.add(mpsClass);
      }
      List<EntityLifecycle> list = lifecycles.get(t);
      if (list != null) {
        for (EntityLifecycle l : list) {
          if (!result.contains(l)) {
            result.add(l);
          }
        }
      }
    }
    return result;
  }

  void beforeFlush(TransientEntityImpl e) {
    for (EntityLifecycle l : lifecyclesOf(e.getType())) {
      l.beforeFlush(e);
    }
  }

  void beforeRemove(TransientEntityImpl e) {
    for (EntityLifecycle l : lifecyclesOf(e.getType())) {
      l.beforeRemove(e);
    }
  }

  // ---- constraints

  Set<DataIntegrityViolationException> checkConstraints(TransientSessionImpl session, Collection<TransientSessionImpl.ChangeRecord> records) {
    Set<DataIntegrityViolationException> result = new LinkedHashSet<DataIntegrityViolationException>();
    for (TransientSessionImpl.ChangeRecord r : records) {
      TransientEntityImpl e = r.entity;
      if (r.removed) {
        if (!r.isNew) {
          checkIncomingLinks(session, e, result);
        }
        continue;
      }
      if (!r.hasChanges()) {
        continue;
      }
      checkRequired(e, r, result);
      checkPropertyConstraints(e, r, result);
      if (uniqueIndexesOn()) {
        checkUniqueKeys(session, e, r, result);
      }
    }
    return result;
  }

  /** Whether the entity is a child (of an aggregation) with none of its parent links set. */
  boolean hasNoParent(TransientEntityImpl e) {
    EntityMetaData emd = modelMetaData == null ? null : modelMetaData.getEntityMetaData(e.getType());
    boolean child = false;
    if (emd != null) {
      for (AssociationEndMetaData end : getAssociationEnds(emd)) {
        if (end.getAssociationEndType() == AssociationEndType.ChildEnd) {
          if (e.persistent.getLink(end.getName()) != null) {
            return false;
          }
          child = true;
        }
      }
    }
    return child;
  }

  private boolean isEmptyValue(TransientEntityImpl e, String name) {
    Comparable value = e.persistent.getProperty(name);
    if (value == null) {
      return !e.persistent.getBlobNames().contains(name);
    }
    return value instanceof String && ((String) value).length() == 0;
  }

  private void checkRequired(TransientEntityImpl e, TransientSessionImpl.ChangeRecord r, Set<DataIntegrityViolationException> result) {
    EntityMetaData emd = modelMetaData == null ? null : modelMetaData.getEntityMetaData(e.getType());
    Set<String> checked = new HashSet<String>();
    List<EntityLifecycle> ls = lifecyclesOf(e.getType());
    for (String t : thisAndSuperTypes(e.getType())) {
      EntityMetaData md = modelMetaData == null ? null : modelMetaData.getEntityMetaData(t);
      if (md != null) {
        for (String p : md.getRequiredProperties()) {
          if (checked.add(p) && isEmptyValue(e, p)) {
            result.add(new NullPropertyException(e, p));
          }
        }
      }
      Set<String> requiredIf = requiredIfProperties.get(t);
      if (requiredIf != null) {
        for (String p : requiredIf) {
          if (checked.add(p) && isRequiredByClass(ls, p, e) && isEmptyValue(e, p)) {
            result.add(new NullPropertyException(e, p));
          }
        }
      }
    }
    if (emd != null) {
      // A child with several links to a parent (a group under a group or under the root) needs one of them.
      String missingParent = null;
      boolean hasParent = false;
      for (AssociationEndMetaData end : getAssociationEnds(emd)) {
        AssociationEndCardinality c = end.getCardinality();
        if ((c == AssociationEndCardinality._1 || c == AssociationEndCardinality._1_n) && e.persistent.getLink(end.getName()) == null) {
          if (end.getAssociationEndType() != AssociationEndType.ChildEnd) {
            result.add(new CardinalityViolationException(e, end.getName()));
          } else if (missingParent == null) {
            missingParent = end.getName();
          }
        } else if (end.getAssociationEndType() == AssociationEndType.ChildEnd && e.persistent.getLink(end.getName()) != null) {
          hasParent = true;
        }
      }
      if (missingParent != null && !hasParent) {
        result.add(new CardinalityViolationException(e, missingParent));
      }
    }
  }

  private static boolean isRequiredByClass(List<EntityLifecycle> ls, String p, TransientEntityImpl e) {
    for (EntityLifecycle l : ls) {
      Boolean required = l.requiresProperty(p, e);
      if (required != null) {
        return required;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private void checkPropertyConstraints(TransientEntityImpl e, TransientSessionImpl.ChangeRecord r, Set<DataIntegrityViolationException> result) {
    for (String t : thisAndSuperTypes(e.getType())) {
      Map<String, List<PropertyConstraint>> byProperty = propertyConstraints.get(t);
      if (byProperty == null) {
        continue;
      }
      for (Map.Entry<String, List<PropertyConstraint>> entry : byProperty.entrySet()) {
        String p = entry.getKey();
        if (!r.isNew && !r.hasChanges(p)) {
          continue;
        }
        Object value = e.persistent.getProperty(p);
        if (value == null && e.persistent.getBlobNames().contains(p)) {
          value = e.persistent.getBlobString(p);
        }
        for (PropertyConstraint c : entry.getValue()) {
          if (!c.isValid(value)) {
            result.add(new SimplePropertyValidationException(c.getExceptionMessage(p, value), c.getDisplayMessage(p, value), e, p));
          }
        }
      }
    }
  }

  private void checkUniqueKeys(TransientSessionImpl session, TransientEntityImpl e, TransientSessionImpl.ChangeRecord r, Set<DataIntegrityViolationException> result) {
    EntityMetaData emd = modelMetaData == null ? null : modelMetaData.getEntityMetaData(e.getType());
    if (emd == null) {
      return;
    }
    Set<Index> indexes = emd.getIndexes();
    if (indexes == null) {
      return;
    }
    StoreTransaction txn = session.getPersistentTransaction();
    for (Index index : indexes) {
      boolean touched = r.isNew;
      for (IndexField f : index.getFields()) {
        touched |= r.hasChanges(f.getName());
      }
      if (!touched) {
        continue;
      }
      String owner = index.getOwnerEntityType() == null ? e.getType() : index.getOwnerEntityType();
      EntityIterable same = null;
      boolean incomplete = false;
      StringBuilder values = new StringBuilder();
      for (IndexField f : index.getFields()) {
        EntityIterable found;
        if (f.isProperty()) {
          Comparable v = e.persistent.getProperty(f.getName());
          if (v == null) {
            incomplete = true;
            break;
          }
          found = txn.find(owner, f.getName(), v);
          values.append(values.length() == 0 ? "" : ", ").append(v);
        } else {
          Entity target = e.persistent.getLink(f.getName());
          if (target == null) {
            incomplete = true;
            break;
          }
          found = txn.findLinks(owner, target, f.getName());
          values.append(values.length() == 0 ? "" : ", ").append(target.getId());
        }
        same = same == null ? found : same.intersect(found);
      }
      if (incomplete || same == null) {
        continue;
      }
      for (Entity other : same) {
        if (!other.getId().equals(e.getId())) {
          String fieldName = index.getFields().get(0).getName();
          result.add(new UniqueIndexViolationException(e, fieldName, values.toString()));
          break;
        }
      }
    }
  }

  private void checkIncomingLinks(TransientSessionImpl session, TransientEntityImpl e, Set<DataIntegrityViolationException> result) {
    EntityMetaData emd = modelMetaData == null ? null : modelMetaData.getEntityMetaData(e.getType());
    if (emd == null) {
      return;
    }
    Map<String, Set<String>> incoming = emd.getIncomingAssociations(modelMetaData);
    if (incoming == null) {
      return;
    }
    StoreTransaction txn = session.getPersistentTransaction();
    List<String> causes = new ArrayList<String>();
    for (Map.Entry<String, Set<String>> in : incoming.entrySet()) {
      // the model's incoming associations: the type of the linking entities -> its link names
      String sourceType = in.getKey();
      for (String linkName : in.getValue()) {
        List<Entity> sources = new ArrayList<Entity>();
        for (Entity s : txn.findLinks(sourceType, e.persistent, linkName)) {
          sources.add(s);
          if (sources.size() > 10) {
            break;
          }
        }
        if (!sources.isEmpty()) {
          IncomingLinkViolation v = incomingLinkViolation(sourceType, linkName);
          for (Entity s : sources) {
            v.addEntity(session.wrap((PersistentEntity) s), e);
          }
          causes.addAll(v.getDescription());
        }
      }
    }
    if (!causes.isEmpty()) {
      result.add(new CantRemoveEntityException(e, causes.toString(), causes));
    }
  }

  private IncomingLinkViolation incomingLinkViolation(String sourceType, final String linkName) {
    for (String t : thisAndSuperTypes(sourceType)) {
      final MessageBuilder builder = incomingLinkMessages.get(t + "\u0000" + linkName);
      if (builder != null) {
        return new IncomingLinkViolation(linkName) {
          @Override
          public Collection<String> getDescription() {
            return createPerTypeErrorMessage(builder);
          }
        };
      }
    }
    for (String t : thisAndSuperTypes(sourceType)) {
      BasePersistentClassImpl instance = jetbrains.teamsys.dnq.runtime.util.DnqUtils.findPersistentClassInstance(t);
      if (instance != null) {
        return instance.createIncomingLinkViolation(linkName);
      }
    }
    return new IncomingLinkViolation(linkName);
  }

  // ---- unique indexes

  private boolean uniqueIndexesOn() {
    return !uniqueIndexesRemoved && !TransientStoreUtil.isPostponeUniqueIndexes();
  }

  /** Flushes stop checking the unique indexes until initUniqueIndexes() (while refactorings run). */
  public void removeUniqueIndexes() {
    uniqueIndexesRemoved = true;
  }

  /**
   * Checks every entity of every type with a unique index against the data as it is now: if two
   * entities share the values of an index, ConstraintsValidationException lists them; else the
   * flushes check the unique indexes again.
   */
  public void initUniqueIndexes() {
    if (modelMetaData != null) {
      final Set<DataIntegrityViolationException> violations = new LinkedHashSet<DataIntegrityViolationException>();
      TransientStoreSession session = beginReadonlySession();
      try {
        for (EntityMetaData emd : modelMetaData.getEntitiesMetaData()) {
          Set<Index> indexes = emd.getIndexes();
          if (indexes == null || indexes.isEmpty()) {
            continue;
          }
          for (Index index : indexes) {
            String owner = index.getOwnerEntityType() == null ? emd.getType() : index.getOwnerEntityType();
            if (!owner.equals(emd.getType())) {
              continue;
            }
            Map<List<Object>, TransientEntity> seen = new HashMap<List<Object>, TransientEntity>();
            for (Entity entity : session.getAll(owner)) {
              TransientEntity e = (TransientEntity) entity;
              List<Object> key = new ArrayList<Object>();
              for (IndexField f : index.getFields()) {
                Object v = f.isProperty() ? e.getProperty(f.getName()) : e.getLink(f.getName());
                if (v == null) {
                  key = null;
                  break;
                }
                key.add(v instanceof Entity ? ((Entity) v).getId() : v);
              }
              if (key == null) {
                continue;
              }
              if (seen.containsKey(key)) {
                StringBuilder values = new StringBuilder();
                for (Object v : key) {
                  values.append(values.length() == 0 ? "" : ", ").append(v);
                }
                violations.add(new UniqueIndexViolationException(e, index.getFields().get(0).getName(), values.toString()));
              } else {
                seen.put(key, e);
              }
            }
          }
        }
      } finally {
        session.abort();
      }
      if (!violations.isEmpty()) {
        throw new ConstraintsValidationException(violations);
      }
    }
    uniqueIndexesRemoved = false;
  }

  // ---- refactorings

  @Override
  public void deleteEntityTypeRefactoring(@NotNull final String entityTypeName) {
    persistentStore.executeInTransaction(new StoreTransactionalExecutable() {
      @Override
      public void execute(@NotNull StoreTransaction txn) {
        persistentStore.deleteEntityType(entityTypeName);
      }
    });
  }

  @Override
  public String toString() {
    return "TransientEntityStore(" + (persistentStore == null ? "" : persistentStore.getLocation()) + ")";
  }
}
