/*
 * Bean serializer that can cache the JSON of entities. When the system property named by
 * SERIALIZER_CACHE is true, an Entity filtered by a FilteringPropertyFilter is rendered once into
 * a byte buffer, stored in a cache kept as a provider attribute, and written raw. Later writes
 * with the same entity id and subfilters reuse the stored string. In every other case the base
 * BeanSerializer path runs.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase
import jetbrains.gap.resource.Entity

class GapBeanSerializer : BeanSerializer {
    companion object {
        val SERIALIZER_CACHE = "jetbrains.gap.serialization.serializerCache"
        /**
         * Read once at class load. Boolean.getBoolean is true only when the property's value is
         * "true", ignoring case.
         */
        val SERIALIZER_CACHE_ENABLED = java.lang.Boolean.getBoolean(SERIALIZER_CACHE)
        /**
         * A fresh object used as the attribute key, which equals only itself.
         */
        val SERIALIZER_CACHE_KEY : Any = Any()
    }

    constructor(type: JavaType, builder: BeanSerializerBuilder, properties: Array<out BeanPropertyWriter>?, filteredProperties: Array<out BeanPropertyWriter>?) : super(type, builder, properties, filteredProperties)
    constructor(src: GapBeanSerializer, objectIdWriter: ObjectIdWriter?, filterId: Any?) : super(src, objectIdWriter, filterId)

    /**
     * Returns a GapBeanSerializer so that a filtered copy keeps the caching override.
     */
    override fun withFilterId(filterId: Any?): BeanSerializerBase {
        return GapBeanSerializer(this, _objectIdWriter, filterId)
    }

    override fun serializeWithType(bean: Any?, jgen: JsonGenerator, provider: SerializerProvider, typeSer: TypeSerializer?) {
        if (SERIALIZER_CACHE_ENABLED && bean != null && _propertyFilterId != null) {
            val filter = findPropertyFilter(provider, _propertyFilterId, bean)
            if (filter is FilteringPropertyFilter && bean is Entity) {
                // The key pairs the id with the subfilters only, and the listed fields take no
                // part in it.
                val key = bean.id to filter.subfilters
                val cache = getOrCreateJsonCache(provider)
                val s = cache.get(key)
                if (s != null) {
                    jgen.writeRawValue(s)
                } else {
                    val out = GapLightByteArrayOutputStream()
                    val codec = jgen.codec
                    val factory = GapJsonFactory(codec)
                    // A separate generator writes into the buffer so the output can be captured as
                    // a string.
                    val dataGenerator = factory.createGenerator(out, JsonEncoding.UTF8)
                    super.serializeWithType(bean, dataGenerator, provider, typeSer)
                    // Flushing before reading moves any buffered output into out.
                    dataGenerator.flush()
                    // Only the first size() bytes hold output.
                    val s1 = String(out.toByteArray(), 0, out.size(), Charsets.UTF_8)
                    cache.put(key, s1)
                    jgen.writeRawValue(s1)
                }
                return
            }
        }
        super.serializeWithType(bean, jgen, provider, typeSer)
    }

    private fun getOrCreateJsonCache(provider: SerializerProvider) : GapRequestJsonCache {
        // Reuses the cache already on this provider, or creates one and stores it on first use.
        val cache = provider.getAttribute(SERIALIZER_CACHE_KEY) as GapRequestJsonCache?
        if (cache != null) return cache
        return GapRequestJsonCache().also { provider.setAttribute(SERIALIZER_CACHE_KEY, it)  }
    }
}
