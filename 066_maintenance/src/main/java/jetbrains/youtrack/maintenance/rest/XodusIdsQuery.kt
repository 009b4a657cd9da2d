/*
 * Turns numeric ids from a request into names, using the store's current Xodus transaction. Link
 * ids are looked up in a reverse map built from every link name in the store, while type ids are
 * resolved one at a time. updateFrom fills each list only when the incoming entity provides it,
 * and otherwise sets it to an empty list. Type entries reuse LinkInfo, with linkId holding the
 * type id.
 */
package jetbrains.youtrack.maintenance.rest

import jetbrains.exodus.entitystore.EntityStoreException
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class XodusIdsQuery : SingletonEntity() {

    override val id: String get() = this::class.java.name

    var linkIds by nullableDelegate<List<LinkInfo>, XodusIdsQuery>()

    var typeIds by nullableDelegate<List<LinkInfo>, XodusIdsQuery>()

    override fun updateFrom(that: Entity) {
        // updateFrom needs the concrete store for the id lookups and a transaction that is already
        // current on it.
        val store = persistentEntityStore as PersistentEntityStoreImpl
        val txn = store.andCheckCurrentTransaction
        val linkNamesMap = mutableMapOf<Int, String>()
        if (that.provides(XodusIdsQuery::linkIds)) {
            // The reverse map is built only when link ids are requested, so an id-to-name lookup
            // is one map read; for example, link "parent" with id 3 gives 3 -> "parent".
            for (linkName in store.getAllLinkNames(txn)) {
                val linkId = store.getLinkId(txn, linkName, false)
                linkNamesMap[linkId] = linkName
            }
            linkIds = (that as XodusIdsQuery).linkIds.orEmpty().map {
                val name = linkNamesMap[it.linkId]
                // unknown link ids keep the default name
                if (name == null) LinkInfo(it.linkId) else LinkInfo(it.linkId, name)
            }
        } else {
            linkIds = emptyList()
        }
        if (that.provides(XodusIdsQuery::typeIds)) {
            typeIds = (that as XodusIdsQuery).typeIds.orEmpty().map {
                val typeId = it.linkId
                // A negative type id gets an empty name without asking the store, and an id the
                // store rejects with EntityStoreException also gets an empty name instead of
                // failing the whole request.
                val name = if (typeId < 0) {
                    ""
                } else {
                    try {
                        store.getEntityType(txn, typeId)
                    } catch (ex: EntityStoreException) {
                        ""
                    }
                }
                LinkInfo(typeId, name)
            }
        } else {
            typeIds = emptyList()
        }
    }
}
