package jetbrains.jetpass.hub2hub.jobs

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.stateMachine.HubMigrationSM
import jetbrains.jetpass.hub2hub.dnq.stateMachine.stateMachine
import mu.KLogging

/**
 * A phase of an import that runs in the background ([JobFactory]): [perform] does the work; the
 * migration's state machine then hears of the success ([done]) or of the failure. A job that is
 * finished early (the import was cancelled) stops at its next [checkFinished] and tells nothing.
 *
 * @param id unique among the jobs queued at a time, see the companions' getId
 */
abstract class Job(val id: String, migration: XdHubMigration) {
    /** The uuid of the migration, read when the job is made (in the transaction of its maker). */
    protected val migrationId: String = migration.uuid

    @Volatile
    private var finished = false

    protected abstract fun perform()

    /** Tells the state machine the work is done. */
    protected abstract fun HubMigrationSM.done()

    fun run() {
        try {
            perform()
            checkFinished()
            fire { done() }
        } catch (e: JobFinishedException) {
            logger.info { "Job $id was finished before it completed" }
        } catch (e: Exception) {
            logger.error(e) { "Job $id failed" }
            if (!finished) {
                fire { failed(e.message ?: e.javaClass.name) }
            }
        }
    }

    /** Stops the job at its next check. */
    fun finish() {
        finished = true
    }

    /** Throws if the job was finished early or its thread interrupted. */
    protected fun checkFinished() {
        if (finished || Thread.currentThread().isInterrupted) {
            throw JobFinishedException()
        }
    }

    /** Reads the migration in a transaction of its own. */
    protected fun <T> withMigration(action: (XdHubMigration) -> T): T = legacyTransactional(isNew = true) {
        action(XdHubMigration.resolve(migrationId)
                ?: throw IllegalStateException("The import $migrationId was deleted"))
    }

    private fun fire(event: HubMigrationSM.() -> Unit) {
        legacyTransactional(isNew = true) {
            XdHubMigration.resolve(migrationId)?.stateMachine?.event()
        }
    }

    override fun toString(): String = id

    private class JobFinishedException : RuntimeException()

    companion object : KLogging()
}
