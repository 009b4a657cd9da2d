package jetbrains.youtrack.gaprest

import org.glassfish.jersey.server.ResourceConfig

/**
 * Adds the application's own providers (filters, features) to the configuration of the entity
 * REST API before it starts; the application registers one as bean "gapInit".
 */
interface GapInit {
    operator fun invoke(config: ResourceConfig)
}
