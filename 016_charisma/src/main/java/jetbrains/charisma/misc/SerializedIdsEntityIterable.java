package jetbrains.charisma.misc;

import java.util.zip.GZIPInputStream;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterableType;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.ConstantEntityIterableHandle;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A stored manual order (gzip-compressed serialized ids) as an entity iterable whose values are
 * the positions in the order, so that issues can be sorted by it. The stream is opened anew for
 * each iteration; the result is never cached, as the order changes with every move.
 */
public class SerializedIdsEntityIterable extends EntityIterableBase {
  private final _FunctionTypes._return_P0_E0<GZIPInputStream> streamSupplier;
  private final int entityTypeId;

  public SerializedIdsEntityIterable(_FunctionTypes._return_P0_E0<GZIPInputStream> streamSupplier, int entityTypeId) {
    super(currentTransaction());
    this.streamSupplier = streamSupplier;
    this.entityTypeId = entityTypeId;
  }

  private static PersistentStoreTransaction currentTransaction() {
    TransientEntityStore store = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    return ((PersistentEntityStoreImpl) store.getPersistentStore()).getCurrentTransaction();
  }

  public EntityIterator getIteratorImpl(PersistentStoreTransaction txn) {
    return new OrderedEntitiesIterator1(this, streamSupplier.invoke(), entityTypeId);
  }

  public boolean canBeCached() {
    return false;
  }

  protected EntityIterableHandle getHandleImpl() {
    final int identity = System.identityHashCode(this);
    return new ConstantEntityIterableHandle(getStore(), EntityIterableType.ENTITIES_WITH_PROPERTY_SORTED_BY_VALUE) {
      public void hashCode(EntityIterableHandleBase.EntityIterableHandleHash hash) {
        hash.apply("serializedIds");
        hash.apply(entityTypeId);
        hash.apply(identity);
      }
    };
  }
}
