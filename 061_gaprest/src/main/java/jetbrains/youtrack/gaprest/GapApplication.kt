package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.cfg.SerializerFactoryConfig
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory
import com.fasterxml.jackson.databind.ser.SerializerFactory
import javax.ws.rs.ext.ContextResolver
import jetbrains.gap.resource.pojo.GapAnnotationIntrospector
import jetbrains.gap.resource.pojo.GapBeanSerializer
import jetbrains.gap.resource.pojo.GapJacksonFeature
import jetbrains.youtrack.gaprest.filters.DenyDatabaseUpdatesOnPreMatchingStageFilter
import jetbrains.youtrack.gaprest.filters.ReadonlyTransactionUpdaterFilter
import jetbrains.youtrack.gaprest.mappers.MappersContainer
import jetbrains.youtrack.gaprest.util.RestResourcesContainer
import org.glassfish.jersey.message.filtering.EntityFilteringFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties

/**
 * The Jersey application of the entity REST API ("/api"): the resources of resourcesContainer (each
 * told the whole set first, see Resource.init), the exception mappers of mappersContainer, JSON
 * through the gap Jackson provider with entity filtering, the read-only transaction filters, and
 * what gapInit adds.
 */
open class GapApplication(resourcesContainer: RestResourcesContainer,
                          mappersContainer: MappersContainer,
                          gapInit: GapInit? = null) : ResourceConfig() {
    init {
        val resources = resourcesContainer.resources
        resources.forEach { it.init(resources) }
        resources.forEach { register(it) }
        mappersContainer.mappers.forEach { register(it) }

        register(EntityFilteringFeature::class.java)
        register(GapJacksonFeature::class.java)
        register(GapObjectMapperResolver(createObjectMapper()))

        register(DenyDatabaseUpdatesOnPreMatchingStageFilter::class.java)
        register(ReadonlyTransactionUpdaterFilter::class.java)

        property(ServerProperties.WADL_FEATURE_DISABLE, true)

        gapInit?.invoke(this)
    }

    companion object {
        /**
         * The mapper of the gap JSON provider: entities are read as POJOs (GapAnnotationIntrospector)
         * and written by GapBeanSerializer, which can reuse the JSON of an entity already written in
         * the same response.
         */
        fun createObjectMapper(): ObjectMapper = ObjectMapper()
                .setAnnotationIntrospector(GapAnnotationIntrospector.create())
                .setSerializerFactory(GapSerializerFactory(SerializerFactoryConfig()))
    }
}

/**
 * Gives the gap JSON provider its ObjectMapper.
 */
class GapObjectMapperResolver(private val mapper: ObjectMapper) : ContextResolver<ObjectMapper> {
    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}

/**
 * Builds bean serializers as GapBeanSerializer.
 */
class GapSerializerFactory(config: SerializerFactoryConfig) : BeanSerializerFactory(config) {
    override fun withConfig(config: SerializerFactoryConfig): SerializerFactory =
            if (_factoryConfig === config) this else GapSerializerFactory(config)

    override fun constructBeanSerializerBuilder(beanDesc: BeanDescription): BeanSerializerBuilder = GapBeanSerializerBuilder(beanDesc)

    private class GapBeanSerializerBuilder(beanDesc: BeanDescription) : BeanSerializerBuilder(beanDesc) {
        override fun build(): JsonSerializer<*>? {
            val serializer = super.build()
            if (serializer == null || serializer.javaClass != BeanSerializer::class.java) return serializer
            val properties = (getProperties() ?: emptyList<BeanPropertyWriter>()).toTypedArray()
            return GapBeanSerializer(beanDescription.type, this, properties, filteredProperties)
        }
    }
}
