package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.FilterProvider
import javax.inject.Singleton
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import org.glassfish.hk2.api.TypeLiteral
import org.glassfish.hk2.utilities.binding.AbstractBinder
import org.glassfish.jersey.message.filtering.spi.AbstractObjectProvider
import org.glassfish.jersey.message.filtering.spi.ObjectGraph
import org.glassfish.jersey.message.filtering.spi.ObjectGraphTransformer
import org.glassfish.jersey.message.filtering.spi.ObjectProvider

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
        }
    }
}

/**
 * Turns an entity-filtering graph into a FilteringFilterProvider: one FilteringPropertyFilter per
 * entity, listing its fields, with the filters of its sub-entities by property name.
 */
class GapJacksonObjectProvider : AbstractObjectProvider<FilterProvider>() {
    override fun transform(graph: ObjectGraph): FilterProvider =
            FilteringFilterProvider(FilteringPropertyFilter(graph.entityClass, graph.fields,
                    subfilters(graph.entityClass.name, graph.subgraphs)))

    private fun subfilters(parent: String, subgraphs: Map<String, ObjectGraph>): Map<String, FilteringPropertyFilter> =
            subgraphs.mapValues { (name, subgraph) ->
                val path = "$parent.$name"
                FilteringPropertyFilter(subgraph.entityClass, subgraph.getFields(path), subfilters(path, subgraph.getSubgraphs(path)))
            }
}
