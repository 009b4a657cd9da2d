/*
 * Keeps a per-folder custom order of issues as a gzip-compressed list of entity ids in the
 * folder's "customOrder" blob, and applies it when listing the folder's issues. Subclasses supply
 * the query and the unordered issue list through the abstract getIssues. applyCustomOrder reads
 * the blob and sorts that list by it: it uses a persistent SortIterable when the list can be
 * unwrapped to an EntityIterableBase, and an in-memory stable sort otherwise. moveIssue and
 * resetIssuePosition rewrite the blob; moveIssue first reads the currently ordered list and then
 * serializes the new order back.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.charisma.misc.SerializedIdsEntityIterable;
import jetbrains.charisma.smartui.watchFolder.InMemoryStableSortIterable;
import jetbrains.charisma.smartui.watchFolder.ReorderIterator;
import jetbrains.charisma.smartui.watchFolder.SortIterableWithCallBack;
import jetbrains.charisma.smartui.watchFolder.WatchFolderOrderedIssuesIterable;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.SortIterable;
import jetbrains.exodus.query.StaticTypedEntityIterable;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OrderedIssuesProvider<T extends Entity> {
  protected static Log log = LogFactory.getLog(OrderedIssuesProvider.class);
  protected final T issueFolder;

  public OrderedIssuesProvider(T issueFolder) {
    this.issueFolder = issueFolder;
  }

  public T getIssueFolder() {
    return issueFolder;
  }

  public abstract String getQuery();

  /**
   * Builds the new order from the current custom-ordered list, with no context and no callback. It
   * passes that list through WatchFolderOrderedIssuesIterable with moved and leading, writes the
   * iterator's ids into a gzip buffer, and only then replaces the blob. An IOException becomes a
   * RuntimeException before setBlob runs, so a failed move leaves the stored order unchanged.
   */
  public ReorderIterator moveIssue(@NotNull final Entity moved, @Nullable final Entity leading, Entity currentUser) {
    final ReorderIterator iterator;
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      final Iterable<Entity> issues = getIssuesWithCustomOrder(currentUser, null, null);
      final GZIPOutputStream outputStream = new GZIPOutputStream(baos);
      iterator = new WatchFolderOrderedIssuesIterable(issues, issueFolder, moved, leading).iterator();
      EntityIdsSerializer.serialize1(iterator, outputStream);
      // Closing writes the gzip trailer; taking the bytes before this would store a truncated
      // stream that later reads reject.
      outputStream.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    PrimitiveAssociationSemantics.setBlob(issueFolder, CUSTOM_ORDER, new ByteArrayInputStream(baos.toByteArray()));
    return iterator;
  }

  public Iterable<Entity> getIssuesWithCustomOrder(@NotNull final Entity user, final IContext context, final _FunctionTypes._void_P1_E0<? super Integer> callback) {
    return this.applyCustomOrder(this.getIssues(user, context, true), callback);
  }

  /**
   * Convenience overload that always requests the secure variant (secure = true) of the subclass
   * query.
   */
  public Iterable<Entity> getIssues(@NotNull final Entity user, final IContext context, final boolean sort) {
    return this.getIssues(user, context, true, sort);
  }

  /**
   * Property name shared by every read and write of the stored order, so all of them must agree on
   * it.
   */
  private static final String CUSTOM_ORDER = "customOrder";

  /**
   * Rewrites the stored order through EntityIdsSerializer.resetOrder for the issue's local id,
   * streaming the old gzip blob into a new gzip buffer. Afterwards the blob is replaced as a
   * whole. The input stream is closed in the finally block even if the rewrite throws. The output
   * is closed before toByteArray so that the trailer is included.
   */
  public void resetIssuePosition(Entity issue) {
    long entityId = issue.getId().getLocalId();
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      GZIPInputStream inputStream = new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(issueFolder, CUSTOM_ORDER));
      try {
        GZIPOutputStream outputStream = new GZIPOutputStream(baos);
        EntityIdsSerializer.resetOrder(entityId, inputStream, outputStream);
        outputStream.close();
      } finally {
        inputStream.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    PrimitiveAssociationSemantics.setBlob(issueFolder, CUSTOM_ORDER, new ByteArrayInputStream(baos.toByteArray()));
  }

  public Iterable<Entity> applyCustomOrder(Iterable<Entity> allIssues, final _FunctionTypes._void_P1_E0<? super Integer> cardCallback) {
    // Without a stored order, or when the folder has been removed, the list is returned untouched.
    if (!EntityOperations.isRemoved(issueFolder) && PrimitiveAssociationSemantics.getBlob(issueFolder, CUSTOM_ORDER) != null) {
      TransientEntityStore transientStore = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
      PersistentEntityStoreImpl persistentStore = (PersistentEntityStoreImpl) transientStore.getPersistentStore();
      // The Issue type id is given to both sorters so that the serialized local ids resolve to
      // Issue entities.
      final int typeId = persistentStore.getEntityTypeId("Issue", false);
      try {
        // check if order is parsable
        new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(issueFolder, CUSTOM_ORDER)).close();
      } catch (IOException e) {
        if (log.isWarnEnabled()) {
          log.warn("Error while reading saved order", e);
        }
        return allIssues;
      }
      // The persistent entity is captured so that the supplier below can open a fresh gzip stream
      // over the blob each time the sorter invokes it.
      final PersistentEntity folder = ((TransientEntity) this.issueFolder).getPersistentEntity();
      SerializedIdsEntityIterable idsEntityIterable = new SerializedIdsEntityIterable(new _FunctionTypes._return_P0_E0<GZIPInputStream>() {
        public GZIPInputStream invoke() {
          try {
            return new GZIPInputStream(folder.getBlob(CUSTOM_ORDER));
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      }, typeId);
      // Unwrapping decides the strategy: a persistent iterable lets the store sort by the id list,
      // otherwise every issue is ordered in memory.
      EntityIterableBase optimal = this.getOptimalIterable(allIssues);
      // no persistent iterable available: sort in memory
      if (optimal == null) {
        return new InMemoryStableSortIterable(persistentStore, transientStore, idsEntityIterable, allIssues, typeId, cardCallback);
      }

      // An empty query short-circuits to an empty wrapped iterable instead of building a sort over
      // nothing.
      if (optimal.getSource() == EntityIterableBase.EMPTY) {
        return transientStore.getThreadSession().createPersistentEntityIterableWrapper(EntityIterableBase.EMPTY);
      }

      // Sorts the query result by the positions in the id stream; the result is wrapped with the
      // card callback and then in the thread session's wrapper so callers get transient entities.
      EntityIterable source = new SortIterable(optimal.getTransaction(), idsEntityIterable, optimal, typeId, true).asSortResult();
      return transientStore.getThreadSession().createPersistentEntityIterableWrapper(new SortIterableWithCallBack((EntityIterableBase) source, cardCallback));
    }

    return allIssues;
  }

  public abstract Iterable<Entity> getIssues(@NotNull Entity user, IContext context, boolean secure, boolean sort);

  /**
   * Finds a persistent iterable behind issues. A direct EntityIterableBase is returned as is. A
   * StaticTypedEntityIterable is instantiated: for a TreeKeepingEntityIterable whose instance has
   * an EntityIterableBase source, that source is returned; otherwise the instance is returned when
   * it is an EntityIterableBase. Any other input, such as a plain List, gives null, which makes
   * applyCustomOrder sort in memory.
   */
  public static EntityIterableBase getOptimalIterable(Iterable<Entity> issues) {
    if (issues instanceof EntityIterableBase) {
      return (EntityIterableBase) issues;
    }
    if (issues instanceof StaticTypedEntityIterable) {
      Iterable<Entity> instance = ((StaticTypedEntityIterable) issues).instantiate();
      if (issues instanceof TreeKeepingEntityIterable && instance instanceof EntityIterable) {
        EntityIterable source = ((EntityIterableBase) instance).getSource();
        if (source instanceof EntityIterableBase) {
          return (EntityIterableBase) source;
        }
      }
      if (instance instanceof EntityIterableBase) {
        return (EntityIterableBase) instance;
      }
    }
    return null;
  }

}
