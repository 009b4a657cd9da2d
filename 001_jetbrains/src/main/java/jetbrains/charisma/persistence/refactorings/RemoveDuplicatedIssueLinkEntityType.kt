/*
 * Finds entity type ids from 1 to 1000 named "IssueLink" and, when more than one exists, removes
 * every such type except id 78. For each removed type it first deletes the type's entities by
 * local id, then deletes the type id key from the "teamsysstore.entity.types#reverse" store, each
 * step in its own store transaction. It runs only when the base check passes and a system property
 * named after this class is true. The refactoring is recorded as applied whether or not anything
 * was removed.
 */
package jetbrains.charisma.persistence.refactorings

import jetbrains.charisma.refactoring.Refactoring
import jetbrains.exodus.ByteIterable
import jetbrains.exodus.bindings.IntegerBinding
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.env.StoreConfig
import jetbrains.exodus.env.Transaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import mu.KLogging

class RemoveDuplicatedIssueLinkEntityType: Refactoring() {
    companion object : KLogging()

    /**
     * Re-read on every access from the store's current transaction, so it is valid only inside an
     * executeInTransaction block.
     */
    private val envTxn: Transaction
        get() {
            val txn = persistentEntityStore.currentTransaction
            return (txn as PersistentStoreTransaction).environmentTransaction
        }

    override fun apply(applicationMetaData: Entity) {
        // Flushes pending session changes before the raw store reads and deletes below.
        DnqUtils.getCurrentTransientSession().flush()

        val duplicatedEntityTypes = arrayListOf<Int>()
        for (i in 1..1000) {
            try {
                // Ids that fail to resolve throw and are skipped by the empty catch below.
                val type = persistentEntityStore.computeInReadonlyTransaction { persistentEntityStore.getEntityType(i) }
                if (type == "IssueLink") {
                    duplicatedEntityTypes.add(i)
                }
            } catch (e: Exception) { }
        }
        // A single match is not a duplicate, so nothing is deleted.
        if (duplicatedEntityTypes.size > 1) {
            logger.info { "found  ${duplicatedEntityTypes.size} 'IssueLink' types" }
            for (typeId in duplicatedEntityTypes.filter { it != 78 }) {
                persistentEntityStore.executeInTransaction{
                    deleteEntities(typeId)
                }

                persistentEntityStore.executeInTransaction{
                    // The key is the type id in IntegerBinding's compressed int form.
                    val iterable = IntegerBinding.intToCompressedEntry(typeId)
                    remove("teamsysstore.entity.types#reverse", iterable)
                }
            }
        }

        XdApplicationMetaData.saveAsAppliedRefactoring(name)
    }

    fun remove(storeName: String, key: ByteIterable) {
        // USE_EXISTING opens only an existing store.
        val store = persistentEntityStore.environment.openStore(storeName, StoreConfig.USE_EXISTING, envTxn)
        store.delete(envTxn, key)
    }

    /**
     * Returns false on any exception, such as an id with no entity; deleteEntities ignores the
     * result.
     */
    private fun deleteEntity(id: PersistentEntityId): Boolean {
        return try {
            persistentEntityStore.currentTransaction!!.getEntity(id).delete()
            true
        }
        catch (ex: Exception) {
            false
        }
    }

    private fun deleteEntities(typeId: Int) {
        var i = 1L
        // Deletes local ids 1, 2, 3… up to 200000, skipping ids whose deletion fails, so a gap
        // in the local ids does not end the loop.
        while (i <= 200000) {
            val id = PersistentEntityId(typeId, i)
            deleteEntity(id)
            // Flushes after each id, so each type costs 200000 flushes.
            persistentEntityStore.currentTransaction!!.flush()
            i++
        }
    }

    override fun shouldApply(applicationMetaData: Entity?): Boolean {
        if (super.shouldApply(applicationMetaData)) {
            // With this class the key is
            // "youtrack.internal.refactoring.RemoveDuplicatedIssueLinkEntityType", and it defaults
            // to "false".
            val value = System.getProperty("youtrack.internal.refactoring.${RemoveDuplicatedIssueLinkEntityType::class.java.simpleName}", "false")
            if (value.toBoolean()) return true
        }
        return false
    }
}
