/*
 * Serves GET admin/telemetry as JSON. It invalidates disk space data first, then returns a fresh
 * Telemetry whose fullDatabaseSize reads that data.
 */
package jetbrains.youtrack.maintenance.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.persistent.diskSpaceManagement
import jetbrains.gap.resource.components.EntityGetter

@Path("admin/telemetry")
@Produces("application/json")
class TelemetryResource : EntityGetter<Telemetry> {
    override fun doGet(): Telemetry {
        diskSpaceManagement.invalidate()
        return Telemetry()
    }
}
