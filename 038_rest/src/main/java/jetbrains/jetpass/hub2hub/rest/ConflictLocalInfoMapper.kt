/*
 * Builds the Info for a conflict's local side by passing its local entity and the migration's
 * local job executor (reached through the report) to XdEntityConflict.getInfo.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict

internal object ConflictLocalInfoMapper : (XdEntityConflict) -> Info {
    override fun invoke(conflict: XdEntityConflict) =
        XdEntityConflict.getInfo(conflict.local, conflict.report.migration.localJobExecutor)
}
