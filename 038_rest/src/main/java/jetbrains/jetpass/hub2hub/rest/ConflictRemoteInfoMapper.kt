/*
 * Builds the Info for a conflict's remote side by passing its remote entity and the migration's
 * remote job executor (reached through the report) to XdEntityConflict.getInfo.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict

internal object ConflictRemoteInfoMapper : (XdEntityConflict) -> Info {
    override fun invoke(conflict: XdEntityConflict) =
        XdEntityConflict.getInfo(conflict.remote, conflict.report.migration.remoteJobExecutor)
}
