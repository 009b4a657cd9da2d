package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterableHandle
import jetbrains.exodus.entitystore.EntityIterableType
import jetbrains.exodus.entitystore.EntityIterator
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.ConstantEntityIterableHandle
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * The issues whose text is like the sample's, most similar first, as the text index finds them;
 * issues scoring below the threshold are not similar and are left out. The text index is asked
 * each time the iterable is iterated, with the bean container of the request that built it set as
 * the thread's local scope (the previous one is restored afterwards), so the search sees that
 * request's beans whichever thread iterates. Issues deleted since they were indexed are skipped.
 */
class LocalScopeAwareSimilarResultsEntityIterable(private val sample: PersistentEntity,
                                                  private val textIndexManager: TextIndexManagerImpl,
                                                  private val queryEngine: YouTrackTransientQueryEngine,
                                                  private val localContainer: BeanContainer,
                                                  private val threshold: Float) :
        EntityIterableBase(queryEngine.persistentStore.andCheckCurrentTransaction) {

    override fun getEntityTypeId(): Int = queryEngine.issueType

    override fun getIteratorImpl(txn: PersistentStoreTransaction): EntityIterator {
        val ids = findSimilarIds(txn)
        return object : EntityIteratorBase(this) {
            private var next = 0

            override fun hasNextImpl(): Boolean = next < ids.size

            override fun nextIdImpl(): EntityId = ids[next++]
        }
    }

    private fun findSimilarIds(txn: PersistentStoreTransaction): List<EntityId> {
        val oldContainer = WebLocalScope.getContainerDontCreate()
        WebLocalScope.setLocalBeanContainer(localContainer)
        val found = try {
            textIndexManager.findSimilar(sample, -1, threshold)
        } finally {
            if (oldContainer != null) {
                WebLocalScope.setLocalBeanContainer(oldContainer)
            } else {
                WebLocalScope.removeLocalBeanContainer()
            }
        }
        return found.filter { id ->
            try {
                txn.getEntity(id)
                true
            } catch (e: EntityRemovedInDatabaseException) {
                // still in the text index until the next indexing drops it
                false
            }
        }
    }

    override fun getHandleImpl(): EntityIterableHandle {
        return object : ConstantEntityIterableHandle(store, EntityIterableType.SEARCH_RESULTS) {
            override fun hashCode(hash: EntityIterableHandleBase.EntityIterableHandleHash) {
                hash.apply("similar")
                sample.id.toHash(hash)
                hash.apply(threshold.toString())
            }

            override fun getEntityTypeId(): Int = queryEngine.issueType
        }
    }

    override fun isSortedById(): Boolean = false

    override fun canBeCached(): Boolean = false
}
