package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.PersistentStoreTransaction

/**
 * Every Issue entity, in id order, each with its project (the "project" link): the cached
 * instance answers the project of an issue id and counts the issues of a project.
 */
class AllIssuesIterable(queryEngine: YouTrackTransientQueryEngine, txn: PersistentStoreTransaction) :
        CachedAllEntitiesIterableWithLinkValue(txn, queryEngine.issueType, queryEngine.projectLinkId)
