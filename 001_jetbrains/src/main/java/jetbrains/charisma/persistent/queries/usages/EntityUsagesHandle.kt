package jetbrains.charisma.persistent.queries.usages

import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.entitystore.EntityIterableType
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.ConstantEntityIterableHandle
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase

/**
 * Names the usage counts of the entities of one type by issues: handles built from the same type
 * and links are equal, so the counts registered under one are found again with another.
 */
class EntityUsagesHandle(val txn: PersistentStoreTransaction,
                         val queryEngine: YouTrackTransientQueryEngine,
                         val entityType: Int,
                         val issueToEntityLinkName: String,
                         val entityToIssueLinkId: Int) :
        ConstantEntityIterableHandle(txn.store, EntityIterableType.FILTER_LINKS) {

    override fun hashCode(hash: EntityIterableHandleBase.EntityIterableHandleHash) {
        hash.apply("usages")
        hash.apply(entityType)
        hash.apply(issueToEntityLinkName)
        hash.apply(entityToIssueLinkId)
    }

    override fun getEntityTypeId(): Int = entityType
}
