/*
 * Drives a hub-to-hub migration through the upload, extract, analyse, resolve and merge states,
 * keeping the current state on the XdHubMigration entity through getCurrentState and
 * setCurrentState. Public methods such as archiveUploaded or merged wrap their arguments in
 * private event objects and pass them to fireEvent. Each state's onEvent handler matches the event
 * type, queues or finishes the matching background job, and transits onward. Cancel and Failed in
 * each of the five working states go through fail, which records a message and moves to FAILED.
 * The DONE and FAILED onEnter blocks end the migration on the persistent environment; FAILED reads
 * the clearHighAddress flag that fail sets just before the transit.
 */
package jetbrains.jetpass.hub2hub.dnq.stateMachine

import java.nio.file.Path

import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.XdHubMigrationState
import jetbrains.jetpass.hub2hub.dnq.persist
import jetbrains.jetpass.hub2hub.dnq.restore
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.jobs.AnalyzeConflictsJob
import jetbrains.jetpass.hub2hub.jobs.ExtractArchiveJob
import jetbrains.jetpass.hub2hub.jobs.JobFactory
import jetbrains.jetpass.hub2hub.jobs.MergeDatabasesJob
import jetbrains.jetpass.hub2hub.stateMachine.StateMachine
import jetbrains.jetpass.spring.SpringUtils

class HubMigrationSMImpl(private val migration: XdHubMigration) : StateMachine<XdHubMigrationState>(), HubMigrationSM {
    /**
     * Resolved lazily from Spring; the migration is started on it when RESOLVE moves to MERGE and
     * ended on entering DONE or FAILED.
     */
    private val persistentDataEnvironment by SpringUtils.bean<HubEnvironment>(required = false)
    /**
     * Looked up again on each access; when no bean is found, DONE skips the cache re-init.
     */
    private val permissionCacheUpdater: PermissionCacheUpdater? get() = SpringUtils.findBean(PermissionCacheUpdater::class.java, null)

    /**
     * Set by fail right before entering FAILED, where it decides whether the high address is
     * cleared and is passed to endMigration. It keeps its initial true if FAILED is entered
     * without fail.
     */
    private var clearHighAddress: Boolean = true

    override fun getCurrentState(): XdHubMigrationState = migration.state
    override fun setCurrentState(state: XdHubMigrationState) {
        migration.state = state
    }
    override fun describeStates() {
        state(XdHubMigrationState.UPLOAD).onEvent {
            when (it) {
                is ArchiveUploaded -> {
                    // Queued before the transit; EXTRACT then waits for an Extracted, Cancel or
                    // Failed event.
                    JobFactory.queue(ExtractArchiveJob(migration, it.path))
                    transitTo(XdHubMigrationState.EXTRACT)
                }
                is Cancel -> cancel(this)
                is Failed -> fail(this, it.message)
            }
        }
        state(XdHubMigrationState.EXTRACT).onEvent {
            when (it) {
                is Extracted -> transitTo(XdHubMigrationState.ANALYSE)
                is Cancel -> {
                    // Stops the extraction job, found by its id for this migration, before the
                    // cancel moves the machine to FAILED.
                    JobFactory.finish(ExtractArchiveJob.getId(migration))
                    cancel(this)
                }
                is Failed -> fail(this, it.message)
            }
        }
        // Queued on entry, so the analysis starts as soon as EXTRACT transits here.
        state(XdHubMigrationState.ANALYSE).onEnter {
            JobFactory.queue(AnalyzeConflictsJob(migration))
        }.onEvent {
            when (it) {
                is Analyzed -> {
                    // Stored on the entity so that RESOLVE can later restore it together with the
                    // job executors.
                    migration.report = it.report.persist()
                    transitTo(XdHubMigrationState.RESOLVE)
                }
                is Cancel -> {
                    JobFactory.finish(AnalyzeConflictsJob.getId(migration))
                    cancel(this)
                }
                is Failed -> fail(this, it.message)
            }
        }
        state(XdHubMigrationState.RESOLVE).onEvent {
            when (it) {
                is Resolved -> {
                    val executors = ExecutorsContainer(migration.localJobExecutor, migration.remoteJobExecutor)
                    val report = migration.report?.restore(executors)
                    // If the report is missing or still has unresolved conflicts, nothing happens
                    // and the machine stays in RESOLVE, so resolved can be fired again later.
                    if (report != null && report.areAllResolved()) {
                        // Started before the merge job is queued; entering DONE or FAILED later
                        // ends it.
                        persistentDataEnvironment.startMigration()
                        JobFactory.queue(MergeDatabasesJob(migration, report, executors))
                        transitTo(XdHubMigrationState.MERGE)
                    }
                }
                is Cancel -> cancel(this)
                is Failed -> fail(this, it.message)
            }
        }
        state(XdHubMigrationState.MERGE).onEvent {
            when (it) {
                is Merged -> transitTo(XdHubMigrationState.DONE)
                is Cancel -> {
                    JobFactory.finish(MergeDatabasesJob.getId(migration))
                    cancel(this)
                }
                is Failed -> fail(this, it.message)
            }
        }
        state(XdHubMigrationState.DONE).onEnter {
            HubEnvironment.clearHighAddress(persistentDataEnvironment)
            persistentDataEnvironment.endMigration()
            migration.removeDatabaseFolder()
            permissionCacheUpdater?.fireReinit("Re-init cache after migration complete")
        }
        state(XdHubMigrationState.FAILED).onEnter {
            persistentDataEnvironment.endMigration(clearHighAddress)
            if (clearHighAddress) {
                HubEnvironment.clearHighAddress(persistentDataEnvironment)
            }
        }
    }

    override fun archiveUploaded(path: Path) = fireEvent(ArchiveUploaded(path))

    override fun cancel() = fireEvent(Cancel())

    override fun extracted() = fireEvent(Extracted())

    override fun failed(message: String?) = fireEvent(Failed(message))

    override fun analyzed(report: ConflictReport) = fireEvent(Analyzed(report))

    override fun resolved() = fireEvent(Resolved())

    override fun merged() = fireEvent(Merged())

    private fun fail(receiver: EventDescriptor, message: String?) {
        migration.message = message
        // Tested against the state before the transit. A failure or cancel during MERGE sets
        // clearHighAddress to false, while one during UPLOAD, EXTRACT, ANALYSE or RESOLVE sets it
        // to true.
        val rollbackNeeded = listOf(
                XdHubMigrationState.UPLOAD,
                XdHubMigrationState.EXTRACT,
                XdHubMigrationState.ANALYSE,
                XdHubMigrationState.RESOLVE,
                XdHubMigrationState.DONE
        ).contains(migration.state)
        this.clearHighAddress = rollbackNeeded
        receiver.transitTo(XdHubMigrationState.FAILED)
    }
    private fun cancel(receiver: EventDescriptor) {
        // A cancel is a failure with a fixed message, so it goes through the same rollback
        // decision.
        fail(receiver, "Cancelled by user")
    }

    /**
     * Event payloads passed to fireEvent; a state whose when has no branch for an event type does
     * nothing with it.
     */
    private class ArchiveUploaded (val path: Path)
    private class Extracted
    private class Analyzed (val report: ConflictReport)
    private class Resolved
    private class Merged
    private class Cancel
    private class Failed (val message: String?)
}
