package jetbrains.jetpass.hub2hub.dnq.stateMachine

import java.nio.file.Path
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration

/** The events that move an import through its phases ([jetbrains.jetpass.hub2hub.dnq.XdHubMigrationState]). */
interface HubMigrationSM {
    /** The database archive was uploaded to [path]. */
    fun archiveUploaded(path: Path)

    /** The administrator cancelled the import. */
    fun cancel()

    /** The archive was extracted. */
    fun extracted()

    /** A phase failed with the message. */
    fun failed(message: String?)

    /** The conflicts were found. */
    fun analyzed(report: ConflictReport)

    /** The administrator resolved the conflicts and asks to merge. */
    fun resolved()

    /** The databases were merged. */
    fun merged()
}

/** The state machine of the import; its state is the migration's. */
val XdHubMigration.stateMachine: HubMigrationSM get() = HubMigrationSMImpl(this)
