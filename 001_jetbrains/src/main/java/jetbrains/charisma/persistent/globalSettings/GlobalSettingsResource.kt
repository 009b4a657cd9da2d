/*
 * Exposes a JSON REST resource at admin/globalSettings whose single root is a GlobalSettings
 * object, plus a POST endpoint on it. The endpoint asserts update access on that root, invalidates
 * the disk-space management state, then returns the application metadata entity wrapped as a
 * License.
 */
package jetbrains.charisma.persistent.globalSettings

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.charisma.persistent.diskSpaceManagement
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlin.reflect.KClass

@Path("admin/globalSettings")
@Produces("application/json")
class GlobalSettingsResource : SingletonRootEntityResource<GlobalSettings>, DelegateBasedSubResourceGetter<GlobalSettings> {

    override val baseType: KClass<out GlobalSettings> = GlobalSettings::class

    /**
     * A new GlobalSettings is built on every call, so no instance is cached between requests.
     */
    override fun doGet(): GlobalSettings = GlobalSettings()

    @POST
    @Path("/license/updateDiskSpace")
    @Produces("application/json")
    fun updateDiskSpace(): DatabaseEntity {
        // Runs before invalidate, so the disk-space state is reset only if this call returns
        // normally.
        doGet().assertUpdateAccess()
        diskSpaceManagement.invalidate()
        // The cast throws if applicationMetaData is not an Entity.
        return XodusDatabase.wrap(License::class.java, applicationMetaData as Entity)
    }
}
