/*
 * Builds the conflict report of an import by running a fixed list of collectors one after another,
 * each working through the local and remote job executors, and hands the finished report to the
 * migration's state machine. perform reads the migration only to take its two executors, runs the
 * collectors in list order with a cancellation check before each, and keeps the report in a field.
 * Job.run then calls done, which passes that field to analyzed. The list order matters: three
 * collectors get the service-keys collector itself and come after it.
 */
package jetbrains.jetpass.hub2hub.jobs

import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.collectors.AuthSettingNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.Collector
import jetbrains.jetpass.hub2hub.conflicts.collectors.CoreUserAuthSettingTypeCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.DefaultRoleKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ExternalAuthSettingUrlCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.KeyStoreNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.LicenseSettingsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.PermissionKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ProjectKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ProjectNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ResourcesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.RoleKeyCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.RoleNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceApplicationNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceUUIDsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.TrustStoreEntryNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.UUIDsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.UserGroupNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.UserLoginsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.WidgetNameCollector
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.stateMachine.HubMigrationSM
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer

/**
 * Finds the conflicts between the extracted database and the service's own: every collector
 * compares the entities of its kind by its key; the report goes to the state machine.
 */
class AnalyzeConflictsJob(migration: XdHubMigration) : Job(getId(migration), migration) {
    /**
     * Set only as the last step of perform; Job.run calls done only when perform returned without
     * throwing, so done never reads it unset.
     */
    private lateinit var report: ConflictReport

    override fun perform() {
        // The migration is read in a short transaction of its own just to take its executors; the
        // collectors then work through those executors, not in that transaction.
        val executors = withMigration { ExecutorsContainer(it.localJobExecutor, it.remoteJobExecutor) }
        val report = ConflictReport(executors)
        for (collector in collectors(executors)) {
            // Checked before each collector, so a cancelled import stops between collectors and
            // the rest never run.
            checkFinished()
            collector.collect(report)
        }
        // Stored only after every collector has run, so a failed or cancelled run leaves no
        // partial report behind.
        this.report = report
    }

    override fun HubMigrationSM.done() = analyzed(report)

    companion object {
        // One id per migration: queuing the analysis again for the same import finishes the
        // earlier run first (JobFactory.queue).
        fun getId(migration: XdHubMigration) = "hub2hub-analyze-${migration.uuid}"

        /** The collectors, the ones of the entities that hold others first. */
        fun collectors(executors: ExecutorsContainer): List<Collector<*, *>> {
            // The same instance is listed and given to the resources, permission-key and
            // default-role-key collectors; since those come later in the list, it has collected
            // before they run.
            val serviceKeys = ServiceKeysCollector(executors)
            return listOf(
                    UUIDsCollector(executors),
                    ServiceUUIDsCollector(executors),
                    serviceKeys,
                    ServiceNameCollector(executors),
                    ServiceApplicationNameCollector(executors),
                    ResourcesCollector(executors, serviceKeys),
                    PermissionKeysCollector(executors, serviceKeys),
                    DefaultRoleKeysCollector(executors, serviceKeys),
                    LicenseSettingsCollector(executors),
                    RoleKeyCollector(executors),
                    RoleNameCollector(executors),
                    ProjectKeysCollector(executors),
                    ProjectNamesCollector(executors),
                    UserGroupNamesCollector(executors),
                    UserLoginsCollector(executors),
                    AuthSettingNameCollector(executors),
                    CoreUserAuthSettingTypeCollector(executors),
                    ExternalAuthSettingUrlCollector(executors),
                    KeyStoreNamesCollector(executors),
                    TrustStoreEntryNamesCollector(executors),
                    WidgetNameCollector(executors)
            )
        }
    }
}
