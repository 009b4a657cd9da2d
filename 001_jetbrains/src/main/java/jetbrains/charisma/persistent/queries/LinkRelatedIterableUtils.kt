package jetbrains.charisma.persistent.queries

import jetbrains.charisma.persistent.queries.usages.AuxEntityIdImpl
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction

/**
 * Walks the links between issues and the entities of another type.
 */
object LinkRelatedIterableUtils {
    private const val PROJECT_LINK_NAME = "project"

    /**
     * Calls the consumer once for each link from an entity of the given type to an issue, with the
     * aux ids (AuxEntityIdImpl) of the issue and of the entity, both in the issue's project.
     * The pairs come ordered by issue, then by entity. Issues with no project are skipped.
     */
    fun calculate(txn: PersistentStoreTransaction, issueType: Int, entityType: Int, entityToIssueLinkId: Int,
                  consumer: (issueId: Long, entityId: Long) -> Unit) {
        val store = txn.store
        val linkName = store.getAllLinkNames(txn).firstOrNull { store.getLinkId(txn, it, false) == entityToIssueLinkId }
                ?: return
        val projectLinkId = store.getLinkId(txn, PROJECT_LINK_NAME, false)
        if (projectLinkId < 0) {
            return
        }
        val pairs = ArrayList<Pair<Long, Long>>()
        for (entityId in EntityIdIterator(txn.getAll(store.getEntityType(txn, entityType)).iterator())) {
            if (entityId == null) continue
            for (issueId in EntityIdIterator(txn.getEntity(entityId).getLinks(linkName).iterator())) {
                if (issueId == null || issueId.typeId != issueType) continue
                val projectId = store.getRawLinkAsEntityId(txn, issueId as PersistentEntityId, projectLinkId) ?: continue
                val projectLocalId = projectId.localId.toInt()
                pairs.add(AuxEntityIdImpl.compose(projectLocalId, issueId.localId) to
                        AuxEntityIdImpl.compose(projectLocalId, entityId.localId))
            }
        }
        pairs.sortWith(compareBy<Pair<Long, Long>>({ it.first }, { it.second }))
        for ((issueId, entityId) in pairs) {
            consumer(issueId, entityId)
        }
    }
}
