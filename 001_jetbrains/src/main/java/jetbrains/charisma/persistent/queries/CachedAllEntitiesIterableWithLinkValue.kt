package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterableHandle
import jetbrains.exodus.entitystore.EntityIterableType
import jetbrains.exodus.entitystore.EntityIterator
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.Updatable
import jetbrains.exodus.entitystore.iterate.CachedInstanceIterable
import jetbrains.exodus.entitystore.iterate.ConstantEntityIterableHandle
import jetbrains.exodus.entitystore.iterate.EntitiesOfTypeIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine

/**
 * All entities of one type, in id order, together with the entity each of them points at by one
 * link (for issues: the project). The cached instance of this iterable holds the link values read
 * in its transaction, answers the value for an entity id (YouTrackQueryEngine.SingleValueGetter)
 * and counts the entities per link target.
 *
 * It is never put into the store's iterable cache: a cached instance from there would be the
 * plain all-entities one, without the link values.
 */
abstract class CachedAllEntitiesIterableWithLinkValue(txn: PersistentStoreTransaction,
                                                      private val typeId: Int,
                                                      private val linkId: Int) : EntityIterableBase(txn) {

    private val all = EntitiesOfTypeIterable(txn, typeId)

    private var linkValues: LinkValues? = null

    override fun getEntityTypeId(): Int = typeId

    override fun getIteratorImpl(txn: PersistentStoreTransaction): EntityIterator = all.getIteratorImpl(txn)

    override fun getHandleImpl(): EntityIterableHandle {
        return object : ConstantEntityIterableHandle(store, EntityIterableType.ALL_ENTITIES) {
            override fun hashCode(hash: EntityIterableHandleBase.EntityIterableHandleHash) {
                hash.apply("withLinkValue")
                hash.apply(typeId)
                hash.apply(linkId)
            }

            override fun getEntityTypeId(): Int = this@CachedAllEntitiesIterableWithLinkValue.typeId
        }
    }

    override fun countImpl(txn: PersistentStoreTransaction): Long = all.size()

    override fun isSortedById(): Boolean = true

    override fun canBeCached(): Boolean = false

    override fun createCachedInstance(txn: PersistentStoreTransaction): CachedInstanceIterable = LinkValues(txn, this)

    /**
     * Registers the link values of this iterable in the transaction, under this iterable's
     * handle, and returns this iterable.
     */
    fun register(txn: PersistentStoreTransaction): CachedAllEntitiesIterableWithLinkValue {
        txn.registerStickyObject(handle, linkValues(txn))
        return this
    }

    /**
     * How many entities of the type point by the link at the entity with the given local id (for
     * issues: how many issues the project has).
     */
    fun countForProject(targetLocalId: Int, txn: PersistentStoreTransaction): Int =
        linkValues(txn).countFor(targetLocalId.toLong())

    /**
     * The link values are read once per iterable; a new iterable is built for each transaction.
     */
    private fun linkValues(txn: PersistentStoreTransaction): LinkValues =
        linkValues ?: LinkValues(txn, this).also { linkValues = it }

    /**
     * The entity ids of the type in id order, with the link value of each and the number of
     * entities per link target, as read in one transaction.
     */
    private class LinkValues private constructor(txn: PersistentStoreTransaction,
                                                 private val source: CachedAllEntitiesIterableWithLinkValue,
                                                 private val ids: LongArray,
                                                 private val values: HashMap<Long, EntityId>,
                                                 private val counts: HashMap<Long, Int>,
                                                 private val mutated: Boolean) :
            CachedInstanceIterable(txn, source), YouTrackQueryEngine.SingleValueGetter, Updatable {

        constructor(txn: PersistentStoreTransaction, source: CachedAllEntitiesIterableWithLinkValue) :
                this(txn, source, LongArray(0), HashMap(), HashMap(), false) {
            load(txn)
        }

        private var loadedIds: LongArray = ids

        private fun load(txn: PersistentStoreTransaction) {
            val store = txn.store
            val result = ArrayList<Long>()
            for (id in EntityIdIterator(source.all.getIteratorImpl(txn))) {
                if (id == null) continue
                result.add(id.localId)
                val target = store.getRawLinkAsEntityId(txn, id as PersistentEntityId, source.linkId) ?: continue
                values[id.localId] = target
                counts[target.localId] = (counts[target.localId] ?: 0) + 1
            }
            loadedIds = result.toLongArray()
        }

        fun countFor(targetLocalId: Long): Int = counts[targetLocalId] ?: 0

        override fun getValue(entityId: EntityId): EntityId? =
            if (entityId.typeId == source.typeId) values[entityId.localId] else null

        override fun getIteratorImpl(txn: PersistentStoreTransaction): EntityIterator {
            val typeId = source.typeId
            val all = loadedIds
            return object : EntityIteratorBase(this) {
                private var next = 0

                override fun hasNextImpl(): Boolean = next < all.size

                override fun nextIdImpl(): EntityId = PersistentEntityId(typeId, all[next++])
            }
        }

        override fun countImpl(txn: PersistentStoreTransaction): Long = loadedIds.size.toLong()

        override fun isSortedById(): Boolean = true

        override fun getEntityTypeId(): Int = source.typeId

        override fun orderById(): CachedInstanceIterable = this

        /**
         * Changes go to a copy of the values, so readers of this instance keep seeing it as it is.
         */
        override fun beginUpdate(txn: PersistentStoreTransaction): Updatable =
            if (mutated) this
            else LinkValues(txn, source, loadedIds, HashMap(values), HashMap(counts), true).also { it.loadedIds = loadedIds }

        override fun isMutated(): Boolean = mutated

        /**
         * The updated copy becomes the values registered in the transaction.
         */
        override fun endUpdate(txn: PersistentStoreTransaction) {
            txn.registerStickyObject(source.handle, LinkValues(txn, source, loadedIds, values, counts, false).also { it.loadedIds = loadedIds })
        }
    }
}
