/*
 * Exposes an internal GET endpoint at "config" that returns JSON, building a new FrontendConfig on
 * every request.
 */
package jetbrains.youtrack.config

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.components.EntityGetter
import jetbrains.youtrack.gaprest.RestInternal

@Path("config")
@RestInternal
@Produces(value = [MediaType.APPLICATION_JSON])
class FrontendConfigResource: EntityGetter<FrontendConfig> {
    /**
     * No instance is cached, so each call reflects the settings at the time of the request.
     */
    override fun doGet(): FrontendConfig {
        return FrontendConfig()
    }
}
