/*
 * Wraps a results iterable that is built lazily and hands iteration and counting to it, so no
 * search runs until one of them is asked for. The handle names the iterable by the sample's id
 * under the search-results type.
 */
package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.EntityIterableHandle
import jetbrains.exodus.entitystore.EntityIterableType
import jetbrains.exodus.entitystore.EntityIterator
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.ConstantEntityIterableHandle
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.iterate.EntityIterableHandleBase

/**
 * The issues similar to the sample, most similar first. The iterable that finds them is made by
 * the given factory on first use (iteration or count), not when this iterable is built.
 */
class FindSimilarIssuesIterable(private val queryEngine: YouTrackTransientQueryEngine,
                                private val sample: PersistentEntity,
                                txn: PersistentStoreTransaction,
                                factory: () -> LocalScopeAwareSimilarResultsEntityIterable) : EntityIterableBase(txn) {

    /**
     * Kotlin's default lazy is synchronized, so the factory runs at most once and iteration and
     * counting share one results iterable.
     */
    private val results: EntityIterableBase by lazy(factory)

    override fun getEntityTypeId(): Int = queryEngine.issueType

    override fun getIteratorImpl(txn: PersistentStoreTransaction): EntityIterator = results.getIteratorImpl(txn)

    /**
     * Counts through the results iterable's own size, not the given transaction.
     */
    override fun countImpl(txn: PersistentStoreTransaction): Long = results.size()

    override fun getHandleImpl(): EntityIterableHandle {
        // The search-results type makes isTextSearchIterable return true for this iterable.
        return object : ConstantEntityIterableHandle(store, EntityIterableType.SEARCH_RESULTS) {
            override fun hashCode(hash: EntityIterableHandleBase.EntityIterableHandleHash) {
                // The "findSimilar" tag keeps these handles apart from the inner iterable's
                // "similar" ones, while two iterables over the same sample hash alike.
                hash.apply("findSimilar")
                sample.id.toHash(hash)
            }

            override fun getEntityTypeId(): Int = queryEngine.issueType
        }
    }

    /**
     * Results come in relevance order, not id order.
     */
    override fun isSortedById(): Boolean = false

    override fun canBeCached(): Boolean = false
}
