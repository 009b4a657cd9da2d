package jetbrains.jetpass.hub2hub.dnq

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KLogging

/**
 * An import of another service's database ([hubRemoteUrl]) into this one ([localUrl]): its phase
 * ([state], with the [message] of a failure), the folder the uploaded database is extracted to,
 * and the report of the conflicts found.
 */
class XdHubMigration(entity: Entity) : XdUUIDObject(entity) {
    /** The service the data come from. */
    var hubRemoteUrl: String? by xdStringProp(trimmed = true)

    /** The admin console of the service the data come from. */
    var adminConsoleUrl: String? by xdStringProp(trimmed = true)

    /** This service, as it was when the import started. */
    var localUrl: String? by xdStringProp(trimmed = true)

    /** The token of the service the data come from. */
    var password: String? by xdStringProp()

    /** Why the import failed; null while it did not. */
    var message: String? by xdStringProp()

    private var stateName_: String by xdRequiredStringProp(dbName = "state")

    var state: XdHubMigrationState
        get() = XdHubMigrationState.valueOf(stateName_)
        set(value) {
            stateName_ = value.name
        }

    /** The conflicts found; null until the database is analysed. */
    var report: XdConflictReport? by xdChild0_1(XdConflictReport::migration)

    val id: String get() = uuid

    /** Where the data come from. */
    val fromUrl: String? get() = hubRemoteUrl

    /** Where the data go. */
    val toUrl: String? get() = localUrl

    /** The name of the phase. */
    val stateName: String get() = state.name

    /** In progress, waiting for the conflicts to be resolved, completed or failed. */
    val status: String
        get() = when (state) {
            XdHubMigrationState.DONE -> "completed"
            XdHubMigrationState.FAILED -> "failed"
            XdHubMigrationState.RESOLVE -> "waiting"
            else -> "running"
        }

    /** The percentage of the phase done: of the conflicts resolved while they are resolved. */
    val phaseProgress: Int
        get() = when (state) {
            XdHubMigrationState.RESOLVE -> report?.countProgress() ?: 0
            XdHubMigrationState.DONE -> 100
            else -> 0
        }

    /** The folder the uploaded database is extracted to. */
    val databaseFolder: File get() = File(migrationsFolder, uuid)

    /** Runs work against the service's own store. */
    val localJobExecutor: JobExecutor get() = localExecutor(SpringStoreContainer.store)

    /** Runs work against the imported database. */
    val remoteJobExecutor: JobExecutor get() = jobExecutorsCache.get(this)

    /** The conflicts can be read once the database is analysed, until the import ends. */
    fun canGetConflicts(): Boolean =
            report != null && (state == XdHubMigrationState.RESOLVE || state == XdHubMigrationState.MERGE)

    /** Closes the imported database and deletes its folder. */
    fun removeDatabaseFolder() {
        jobExecutorsCache.remove(this)
        val folder = databaseFolder
        if (folder.exists() && !folder.deleteRecursively()) {
            logger.warn { "Can't delete the folder $folder of the import $uuid" }
        }
    }

    override fun beforeRemove() {
        removeDatabaseFolder()
    }

    companion object : XdUUIDObjectNaturalEntityType<XdHubMigration>("JPHubMigration") {
        private val logger = KLogging().logger

        /** The system property naming the folder the uploaded databases are extracted to. */
        const val MIGRATIONS_FOLDER_PROPERTY = "jetbrains.jetpass.hub2hub.folder"

        private val jobExecutorsCache: JobExecutorsCache by SpringUtils.bean()

        private val localExecutors = ConcurrentHashMap<TransientEntityStore, JobExecutor>()

        private fun localExecutor(store: TransientEntityStore): JobExecutor =
                localExecutors.getOrPut(store) { JobExecutor(store) }

        val migrationsFolder: File
            get() = File(System.getProperty(MIGRATIONS_FOLDER_PROPERTY)
                    ?: File(System.getProperty("java.io.tmpdir"), "hub2hub").path)

        /**
         * Starts an import from the service at [remoteUrl]; refused while another import is
         * unfinished.
         */
        fun create(remoteUrl: String?, adminConsoleUrl: String?): XdHubMigration {
            if (all().asSequence().any { !it.state.isFinished }) {
                throw MigrationException.unfinishedExists()
            }
            return new {
                hubRemoteUrl = remoteUrl
                this.adminConsoleUrl = adminConsoleUrl
                localUrl = XdRoots.rootService.homeUrl
                state = XdHubMigrationState.UPLOAD
            }
        }
    }
}
