/*
 * Warms up the data store at startup. It switches the persistent environment to read-only and
 * waits for a transaction-safe point. It then registers sticky objects in an exclusive transaction
 * and, unless caching is disabled, runs a fixed set of queries inside a transaction. The nested
 * AMD class runs those queries, each by searching it for the application metadata entity. The
 * previous read-only flag is always restored, and the elapsed time is logged.
 */
package jetbrains.charisma.main

import jetbrains.exodus.database.transactional
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.core.execution.locks.Latch
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import mu.KLogging

object YouTrackWarmUp : KLogging() {
    /**
     * Looked up from the service locator on every access, not cached.
     */
    internal val queryEngine: YouTrackTransientQueryEngine get() = ServiceLocator.getBean("queryEngine") as YouTrackTransientQueryEngine

    fun warmUp() {
        val warmUpStarted = System.currentTimeMillis()
        val ec = persistentDataEnvironment.environmentConfig
        // Kept so the finally block can restore the previous setting even if a step below throws.
        val ro = ec.envIsReadonly
        try {
            ec.envIsReadonly = true
            val latch = Latch.create()
            // Taking the latch first means the second acquire can only pass after the safe task
            // releases it.
            latch.acquire()
            // Blocks until the environment has run the safe task
            persistentDataEnvironment.executeTransactionSafeTask(Runnable { latch.release() })
            latch.acquire()
            // Runs even when caching is disabled; only the query warm-up below depends on that
            // setting.
            persistentEntityStore.executeInExclusiveTransaction { queryEngine.registerStickyObjects(it as PersistentStoreTransaction) }
            val config = persistentEntityStore.config
            if (!config.isCachingDisabled) {
                transientEntityStore.transactional(true) {
                    AMD(applicationMetaData).warmUpAll()
                }
            }
            logger.info { "EntityIterableCache warm-up took ${System.currentTimeMillis() - warmUpStarted} ms." }
        } finally {
            ec.envIsReadonly = ro
        }
    }

    class AMD(val amd: TransientEntity) {
        /**
         * The index found is thrown away; calling indexOf forces the query's entity iterable to be
         * evaluated against amd.
         */
        private fun <T : XdEntity> warmUp(query: XdQuery<out T>) = QueryOperations.indexOf(query.entityIterable, amd)

        fun warmUpAll() {
            // Events are reached by entity type name rather than through a typed query.
            QueryOperations.indexOf(QueryOperations.queryGetAll("PersistentEvent"), amd)
            warmUp(XdProject.all())
            warmUp(XdIssueComment.all())
            warmUp(XdIssueTag.all())
            warmUp(XdSavedQuery.all())
            warmUp(XdUser.all())
            warmUp(XdUserGroup.all())
            warmUp(XdWatchRule.all())
            // This filter and the ones below only supply property-based queries to evaluate; their
            // results are discarded like the rest.
            warmUp(XdIssue.filter { it.updated.eq(0L) })
            warmUp(XdIssue.filter { it.created.eq(0L) })
            warmUp(XdIssue.filter { it.resolved.eq(0L) })
            warmUp(XdIssue.filter { it.numberInProject.eq(0L) })
            warmUp(XdIssue.filter { it.deleted.eq(true) })
            warmUp(XdUser.filter { it.login.eq("") })
            warmUp(XdUser.filter { it.password.eq("") })
            warmUp(XdUser.filter { it.email.eq("") })
            // Banned users go through UserImpl's filter over all users instead of a property
            // filter.
            QueryOperations.indexOf(UserImpl.filterBanned(XdUser.all().entityIterable, true), amd)
            warmUp(XdUserGroup.filter { it.name.eq("") })
            warmUp(XdWatchRule.filter { it.mask.eq(0) })
        }
    }
}
