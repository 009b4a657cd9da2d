package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.FilterProvider
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.core.Configuration
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import org.glassfish.hk2.api.ServiceLocator
import org.glassfish.hk2.api.TypeLiteral
import org.glassfish.hk2.utilities.binding.AbstractBinder
import org.glassfish.jersey.message.filtering.spi.AbstractObjectProvider
import org.glassfish.jersey.message.filtering.spi.ObjectGraph
import org.glassfish.jersey.message.filtering.spi.ObjectGraphTransformer
import org.glassfish.jersey.message.filtering.spi.ObjectProvider
import org.glassfish.jersey.message.filtering.spi.ScopeProvider
import org.glassfish.jersey.server.ExtendedUriInfo

/**
 * Entity filtering for the gap JSON provider: makes GapJacksonObjectProvider the provider of
 * Jackson filters built from entity-filtering graphs.
 */
class GapJacksonFeatureConfigure1 : Feature {
    override fun configure(context: FeatureContext): Boolean {
        if (context.configuration.isRegistered(Binder::class.java)) return false
        context.register(Binder())
        return true
    }

    class Binder : AbstractBinder() {
        override fun configure() {
            bindAsContract(GapJacksonObjectProvider::class.java)
                    .to(object : TypeLiteral<ObjectProvider<FilterProvider>>() {})
                    .to(object : TypeLiteral<ObjectGraphTransformer<FilterProvider>>() {})
                    .`in`(Singleton::class.java)
            bind(GapScopeProvider::class.java).to(ScopeProvider::class.java).`in`(Singleton::class.java).ranked(Int.MAX_VALUE)
        }
    }
}

/**
 * The scopes of entity filtering are those of Jersey's server scope provider, which reads them from
 * the matched resource method. A response made before any method matched (a missing resource, an
 * error mapped from a filter) gets the default scope, as that provider has no method to read. It
 * takes the place of that provider (the highest rank), which entity filtering registers.
 */
class GapScopeProvider @Inject constructor(configuration: Configuration, locator: ServiceLocator,
                                           private val uriInfo: Provider<ExtendedUriInfo>) : ScopeProvider {
    private val server = Class.forName("org.glassfish.jersey.message.filtering.ServerScopeProvider")
            .getConstructor(Configuration::class.java, ServiceLocator::class.java)
            .apply { isAccessible = true }
            .newInstance(configuration, locator).also { locator.inject(it) } as ScopeProvider

    override fun getFilteringScopes(entityAnnotations: Array<Annotation>?, defaultIfNotFound: Boolean): Set<String> =
            if (uriInfo.get().matchedResourceMethod == null) setOf(ScopeProvider.DEFAULT_SCOPE)
            else server.getFilteringScopes(entityAnnotations, defaultIfNotFound)
}

/**
 * Turns an entity-filtering graph into a FilteringFilterProvider: one FilteringPropertyFilter per
 * entity, listing its fields, with the filters of its sub-entities by property name.
 */
class GapJacksonObjectProvider : AbstractObjectProvider<FilterProvider>() {
    override fun transform(graph: ObjectGraph): FilterProvider =
            FilteringFilterProvider(FilteringPropertyFilter(graph.entityClass, graph.fields,
                    subfilters(graph.entityClass.name, graph.subgraphs, setOf(graph.entityClass))))

    /**
     * The graph of linked entities may loop (an entity reached again through its links): a sub-entity
     * whose class is already on the path gets no filter of its own there.
     */
    private fun subfilters(parent: String, subgraphs: Map<String, ObjectGraph>, path: Set<Class<*>>): Map<String, FilteringPropertyFilter> =
            subgraphs.filterValues { it.entityClass !in path }.mapValues { (name, subgraph) ->
                val subPath = "$parent.$name"
                FilteringPropertyFilter(subgraph.entityClass, subgraph.getFields(subPath), subfilters(subPath, subgraph.getSubgraphs(subPath), path + subgraph.entityClass))
            }
}
