/*
 * Serializes JAX-RS response entities to JSON through Jackson while filtering which properties are
 * written on each request. Before each write, writeTo asks Jersey's entity-filtering
 * ObjectProvider for a FilterProvider. It then chains ObjectWriterModifier instances into the
 * per-thread ObjectWriterInjector, each wrapping whatever modifier it found there, and the parent
 * writeTo applies them when it builds the writer. Writing runs on a copied mapper whose
 * introspector gives getters, fields and classes filter ids that the chosen FilterProvider can
 * match. When no filtering object is found, only id and, unless implicit type info is enabled,
 * $type are written.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedClass
import com.fasterxml.jackson.databind.introspect.AnnotatedField
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector
import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.jaxrs.cfg.EndpointConfigBase
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterInjector
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterModifier
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider
import com.fasterxml.jackson.jaxrs.json.JsonEndpointConfig
import java.io.OutputStream
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import org.glassfish.jersey.internal.util.ReflectionHelper
import org.glassfish.jersey.message.filtering.spi.ObjectProvider

@Singleton
class GapFilteringJsonProvider() : JacksonJaxbJsonProvider() {
    /**
     * Must be injected before writeTo runs, or reading this lateinit property throws; get() is
     * called again on every write.
     */
    @Inject
    private lateinit var provider: Provider<ObjectProvider<FilterProvider>>
    companion object {
        val IMPLICIT_TYPE_INFO = "jetbrains.gap.serialization.implicitTypeInfo"
        // Boolean.getBoolean reads the system property once, at class initialization, and yields
        // true only when its value is "true", ignoring case.
        val IMPLICIT_TYPE_ENABLED = java.lang.Boolean.getBoolean(IMPLICIT_TYPE_INFO)
        // With implicit type info enabled this is ["id"]; otherwise it is ["id", "$type"].
        private val EXPLICIT_PROPS = if (IMPLICIT_TYPE_ENABLED) arrayOf("id") else arrayOf("id", "\$type")
        // Every filter id resolves to a filter that drops all properties except EXPLICIT_PROPS, so
        // an object is reduced to its id (and $type).
        var doNothingFilterProvider: FilterProvider = object : FilterProvider() {
            override fun findFilter(filterId: Any): BeanPropertyFilter {
               return SimpleBeanPropertyFilter.filterOutAllExcept(*EXPLICIT_PROPS)
            }

            override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
                return SimpleBeanPropertyFilter.filterOutAllExcept(*EXPLICIT_PROPS)
            }
        }

        // serializeAllExcept() with no names keeps every property, whatever the filter id.
        var serializeAllFilterProvider: FilterProvider = object : FilterProvider() {
            override fun findFilter(filterId: Any): BeanPropertyFilter {
                return SimpleBeanPropertyFilter.serializeAllExcept()
            }

            override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
                return SimpleBeanPropertyFilter.serializeAllExcept()
            }
        }
    }

    /**
     * mapper.copy() leaves the shared mapper's introspector untouched; in the pair, the mapper's
     * own introspector is consulted first, and this one supplies a filter id only when that
     * returns null.
     */
    override fun _configForWriting(mapper: ObjectMapper, annotations: Array<Annotation>, defaultView: Class<*>?): JsonEndpointConfig {
        // Each getter, field and class gets a filter id equal to its property name
        return super._configForWriting(mapper.copy().setAnnotationIntrospector(AnnotationIntrospector.pair(
                mapper.serializationConfig.annotationIntrospector, object : NopAnnotationIntrospector() {
            override fun findFilterId(a: Annotated): Any? {
                if (a is AnnotatedMethod) {
                    val method = a.getAnnotated()
                    // A method annotated with @JsonAnyGetter gets no filter id from this
                    // introspector, even if it is shaped like a getter.
                    if (ReflectionHelper.isGetter(method) && !a.isAllGetter()) {
                        return ReflectionHelper.getPropertyName(method)
                    }
                }
                // Any other annotated member, such as a constructor or parameter, gets null and so
                // no filter.
                return if (a is AnnotatedField || a is AnnotatedClass) a.name else null
            }
        })), annotations, defaultView)
    }

    // True when the method is annotated with @JsonAnyGetter
    fun AnnotatedMethod.isAllGetter(): Boolean {
        // Compares annotation classes exactly, so only @JsonAnyGetter itself matches.
        return annotations().asSequence().any { it.annotationClass == JsonAnyGetter::class }
    }

    override fun writeTo(value: Any, type: Class<*>, genericType: Type, annotations: Array<Annotation>, mediaType: MediaType, httpHeaders: MultivaluedMap<String, Any>, entityStream: OutputStream) {
        val objectProvider = this.provider.get()
        // The modifiers must be registered before super.writeTo, which reads the injector when it
        // builds the ObjectWriter.
        filterProvider(annotations, objectProvider, type)
        super.writeTo(value, type, genericType, annotations, mediaType, httpHeaders, entityStream)
    }


    private fun filterProvider(annotations: Array<Annotation>, objectProvider: ObjectProvider<FilterProvider>, type: Type) {
        // For List entities, a modifier that installs RootFilterProvider is registered first, so
        // it ends up nested inside the filtering modifier added below.
        if (type is Class<*> && List::class.java.isAssignableFrom(type))
            ObjectWriterInjector.set(MappingObjectWriterModifier(ObjectWriterInjector.getAndClear(), annotations, objectProvider))

        // The true argument is passed on every call, together with the request's annotations.
        val result = objectProvider.getFilteringObject(type, true, *annotations)
        if (result == null) {
            ObjectWriterInjector.set(FilteringObjectWriterModifier(doNothingFilterProvider, ObjectWriterInjector.getAndClear()))
        } else {
            ObjectWriterInjector.set(FilteringObjectWriterModifier(result, ObjectWriterInjector.getAndClear()))
        }
    }

    private class FilteringObjectWriterModifier(private val filterProvider: FilterProvider, private val original: ObjectWriterModifier?) : ObjectWriterModifier() {
        override fun modify(endpoint: EndpointConfigBase<*>, responseHeaders: MultivaluedMap<String, Any>, valueToWrite: Any, w: ObjectWriter, g: JsonGenerator): ObjectWriter {
            // The earlier modifier runs first, so the filter choice below sees any filter provider
            // it put on the writer.
            var result = if (original == null) w else original.modify(endpoint, responseHeaders, valueToWrite, w, g)
            val customFilterProvider = result.config.filterProvider
            // If the writer already carries a filter provider, for example RootFilterProvider for
            // lists, it is combined with this one in PublicMorozovProvider; otherwise this
            // provider alone is set.
            result = customFilterProvider?.let { result.with(PublicMorozovProvider(customFilterProvider, filterProvider)) }
                    ?: result.with(filterProvider)
            return result
        }
    }

    private class MappingObjectWriterModifier(private val original: ObjectWriterModifier?, private val annotations: Array<Annotation>, private val objectProvider: ObjectProvider<FilterProvider>) : ObjectWriterModifier() {
        override fun modify(endpoint: EndpointConfigBase<*>, responseHeaders: MultivaluedMap<String, Any>, valueToWrite: Any, w: ObjectWriter, g: JsonGenerator): ObjectWriter {

            var result = if (original == null) w else original.modify(endpoint, responseHeaders, valueToWrite, w, g)
            // with() replaces any filter provider the writer had with one built from this
            // request's annotations and object provider.
            result = result.with(RootFilterProvider(annotations, objectProvider))
            return result
        }
    }
}
