package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.EntityIterableHandle
import jetbrains.exodus.entitystore.EntityIterator
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.iterate.ExcludeNullIterableDecorator

/**
 * Every user that some user bundle holds: the distinct targets of the "aggregatedUsers" link of
 * all UsersBundle entities (a bundle's own users and the members of its groups); a bundle with no
 * users adds nothing.
 */
class AllUsersInUserBundlesIterable(queryEngine: YouTrackTransientQueryEngine, txn: PersistentStoreTransaction) :
        EntityIterableBase(txn) {

    private val users: EntityIterableBase = txn.store.let { store ->
        val bundles = txn.getAll(store.getEntityType(txn, queryEngine.usersBundleType)) as EntityIterableBase
        ExcludeNullIterableDecorator(txn, bundles.selectManyDistinct(AGGREGATED_USERS) as EntityIterableBase)
    }

    private val userType = queryEngine.userType

    override fun getEntityTypeId(): Int = userType

    override fun getIteratorImpl(txn: PersistentStoreTransaction): EntityIterator = users.getIteratorImpl(txn)

    override fun getHandleImpl(): EntityIterableHandle = users.handle

    override fun countImpl(txn: PersistentStoreTransaction): Long = users.size()

    override fun isSortedById(): Boolean = users.isSortedById

    override fun canBeCached(): Boolean = users.canBeCached()

    private companion object {
        const val AGGREGATED_USERS = "aggregatedUsers"
    }
}
