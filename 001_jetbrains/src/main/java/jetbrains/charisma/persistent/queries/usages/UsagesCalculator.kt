/*
 * Counts links from issues to entities of a type each subclass chooses, and caches the result on a
 * persistent transaction. Subclasses supply the entity type, the link id and the link name.
 * calculateAndRegister streams issue/entity id pairs into a PersistentLong23TreeMap, then
 * registers the index as a sticky object keyed by an EntityUsagesHandle. Both get overloads
 * rebuild that handle from the same inputs to read the info back, so calculateAndRegister has to
 * run on the transaction first.
 */
package jetbrains.charisma.persistent.queries.usages

import jetbrains.charisma.persistent.queries.CachedAllEntitiesIterableWithLinkValue
import jetbrains.charisma.persistent.queries.LinkRelatedIterableUtils
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.core.dataStructures.persistent.PersistentLong23TreeMap
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

abstract class UsagesCalculator() {
    abstract fun getEntityType(queryEngine: YouTrackTransientQueryEngine): Int
    abstract fun getIssueToEntityLinkName(): String
    abstract fun getEntityToIssueLinkId(queryEngine: YouTrackTransientQueryEngine): Int


    fun calculateAndRegister(txn: PersistentStoreTransaction,
                             queryEngine: YouTrackTransientQueryEngine,
                             issues: CachedAllEntitiesIterableWithLinkValue): EntityUsagesInfo {

        // One write session fills the map, and endWrite closes it before the index is wrapped and
        // returned.
        val index = PersistentLong23TreeMap<Int>()
        val mutableIndex = index.beginWrite()
        queryEngine.apply {
            // -1 means no issue or project has been seen yet in the pair stream.
            var prevIssueId: Long = -1
            var projectId: Long = -1

            LinkRelatedIterableUtils.calculate(txn, issueType, getEntityType(this), getEntityToIssueLinkId(this)) { issueId, entityId ->
                if (prevIssueId != issueId) {
                    val projectIdFromId = AuxEntityIdImpl.getProjectIdFromId(issueId)
                    // countForProject runs once per run of consecutive issues from one project:
                    // issues 5 and 6 of project A, then issue 7 of project B, give two calls,
                    // stored under ids 5 and 7.
                    if (projectId != projectIdFromId.toLong()) {
                        mutableIndex.setCountForId(issueId, issues.countForProject(projectIdFromId, txn))
                        projectId = projectIdFromId.toLong()
                    }
                    prevIssueId = issueId
                }
                mutableIndex.incrementCountForId(entityId)
            }
        }

        mutableIndex.endWrite()

        val issuesLink = EntityUsagesHandle(txn, queryEngine, getEntityType(queryEngine), getIssueToEntityLinkName(), getEntityToIssueLinkId(queryEngine))
        val result = EntityUsagesInfo(issuesLink, index)
        // The sticky key is the handle that the get overloads rebuild.
        txn.registerStickyObject(issuesLink, result)
        return result
    }

    fun get(): EntityUsagesInfo {
        val transientSession = DnqUtils.getCurrentTransientSession()
        val txn = transientSession.persistentTransaction
                as PersistentStoreTransaction
        val queryEngine = transientSession.store.queryEngine
                as YouTrackTransientQueryEngine

        return get(txn, queryEngine)
    }

    fun get(txn: PersistentStoreTransaction, queryEngine: YouTrackTransientQueryEngine): EntityUsagesInfo {
        val issuesHandleLink = EntityUsagesHandle(txn, queryEngine, getEntityType(queryEngine), getIssueToEntityLinkName(), getEntityToIssueLinkId(queryEngine))
        val entityUsagesInfo = txn.getStickyObject(issuesHandleLink) as EntityUsagesInfo
        return entityUsagesInfo
    }
}
