package jetbrains.charisma.persistent.queries.usages

import jetbrains.exodus.core.dataStructures.persistent.PersistentLong23TreeMap
import jetbrains.exodus.core.dataStructures.persistent.PersistentLongMap
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.Updatable

/**
 * How many issues of a project use an entity (a tag, a user group), as UsagesCalculator counted
 * them, keyed by the entity's aux id in that project.
 *
 * The counts are registered in the store and outlive the transaction that counted them, so they
 * are read only while the store has not changed since; after that each count is taken from the
 * store as it is now.
 */
class EntityUsagesInfo private constructor(val handle: EntityUsagesHandle,
                                           private val index: PersistentLong23TreeMap<Int>,
                                           private val countedAt: Long,
                                           private val mutated: Boolean) : Updatable {

    constructor(handle: EntityUsagesHandle, index: PersistentLong23TreeMap<Int>) :
            this(handle, index, snapshotOf(handle.txn), false)

    /**
     * The number of issues of the project that use the entity, or null if none does.
     */
    fun get(entityLocalId: Long, projectLocalId: Long): Long? {
        val txn = handle.queryEngine.persistentStore.andCheckCurrentTransaction
        val count = if (countedAt >= 0 && snapshotOf(txn) == countedAt) {
            index.beginRead().get(AuxEntityIdImpl.compose(projectLocalId.toInt(), entityLocalId))?.toLong() ?: 0L
        } else {
            countNow(txn, entityLocalId, projectLocalId)
        }
        return if (count > 0) count else null
    }

    private fun countNow(txn: PersistentStoreTransaction, entityLocalId: Long, projectLocalId: Long): Long {
        val engine = handle.queryEngine
        val issueType = txn.store.getEntityType(txn, engine.issueType)
        val entity = txn.getEntity(PersistentEntityId(handle.entityType, entityLocalId))
        val project = txn.getEntity(PersistentEntityId(engine.projectType, projectLocalId))
        return txn.findLinks(issueType, entity, handle.issueToEntityLinkName)
                .intersect(txn.findLinks(issueType, project, "project"))
                .size()
    }

    /**
     * Changes go to a copy of the counts, so readers of this instance keep seeing them as they are.
     */
    override fun beginUpdate(txn: PersistentStoreTransaction): Updatable =
        if (mutated) this else EntityUsagesInfo(handle, index.clone, countedAt, true)

    override fun isMutated(): Boolean = mutated

    /**
     * The updated copy becomes the counts registered under the handle, as of the given
     * transaction.
     */
    override fun endUpdate(txn: PersistentStoreTransaction) {
        txn.registerStickyObject(handle, EntityUsagesInfo(handle, index, snapshotOf(txn), false))
    }

    private companion object {
        /**
         * The store's state a transaction sees: its high address, or -1 if the transaction has
         * changes of its own.
         */
        fun snapshotOf(txn: PersistentStoreTransaction): Long =
            if (txn.isIdempotent) txn.environmentTransaction.highAddress else -1
    }
}

/**
 * Keeps the count under the complement of the id (a negative key), so counts set for issues never
 * meet the usage counts of entities, which are kept under their own ids.
 */
fun PersistentLongMap.MutableMap<Int>.setCountForId(id: Long, count: Int) {
    put(id.inv(), count)
}

/**
 * Adds one to the usage count kept under the id.
 */
fun PersistentLongMap.MutableMap<Int>.incrementCountForId(id: Long) {
    put(id, (get(id) ?: 0) + 1)
}
