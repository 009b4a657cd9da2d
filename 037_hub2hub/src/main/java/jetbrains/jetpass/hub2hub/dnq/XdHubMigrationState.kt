package jetbrains.jetpass.hub2hub.dnq

/**
 * The phases of an import of another service's database, in their order: the archive is uploaded,
 * extracted, analysed for conflicts, the conflicts are resolved by the administrator, the databases
 * are merged, and the import is done; or it failed (or was cancelled) at any phase.
 */
enum class XdHubMigrationState {
    UPLOAD,
    EXTRACT,
    ANALYSE,
    RESOLVE,
    MERGE,
    DONE,
    FAILED;

    /** Whether the import ended (well or not). */
    val isFinished: Boolean get() = this == DONE || this == FAILED
}
