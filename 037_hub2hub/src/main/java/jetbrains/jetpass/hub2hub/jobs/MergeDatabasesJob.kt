package jetbrains.jetpass.hub2hub.jobs

import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.dnq.XdConflictProperty
import jetbrains.jetpass.hub2hub.dnq.XdConflictReport
import jetbrains.jetpass.hub2hub.dnq.XdConflictResolution
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.stateMachine.HubMigrationSM
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.migration.MigrationContainer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * Merges the extracted database into the service's own, in one transaction: every imported entity
 * is resolved to a local one by the resolution of its conflict, or copied when it clashes with
 * nothing ([ResolutionProvider]). The import's own records and the migrations the other service
 * applied are not imported, nor the entities of types the service's model does not know.
 */
class MergeDatabasesJob(migration: XdHubMigration,
                        private val report: ConflictReport,
                        private val executors: ExecutorsContainer) : Job(getId(migration), migration) {

    override fun perform() {
        val provider = ResolutionProvider(report, executors)
        executors.remote {
            executors.local {
                val types = executors.remote {
                    val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
                    txn.store.getEntityTypes(txn)
                }
                val metaData = DnqUtils.getModelMetaData()
                for (type in types) {
                    if (type in SKIPPED_TYPES || metaData?.getEntityMetaData(type) == null) {
                        logger.info { "Entities of type $type are not imported" }
                        continue
                    }
                    val entities = executors.remote {
                        DnqUtils.getCurrentPersistentSession()!!.getAll(type).toList()
                    }
                    for (remote in entities) {
                        checkFinished()
                        if (!provider.isResolved(remote.id)) {
                            provider.resolve(remote)
                        }
                    }
                }
            }
        }
    }

    override fun HubMigrationSM.done() = merged()

    companion object {
        fun getId(migration: XdHubMigration) = "hub2hub-merge-${migration.uuid}"

        private val SKIPPED_TYPES = setOf(
                XdHubMigration.entityType,
                XdConflictReport.entityType,
                XdEntityConflict.entityType,
                XdConflictResolution.entityType,
                XdConflictProperty.entityType,
                MigrationContainer.APPLIED_MIGRATION_TYPE
        )
    }
}
