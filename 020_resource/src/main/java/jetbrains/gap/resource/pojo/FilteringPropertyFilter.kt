/*
 * Jackson property filter that writes a property only when its name is among the listed fields or
 * the subfilter keys, and drops every other property. While an included property is written, the
 * filter is pushed onto the stack of the active filter provider and popped afterwards, but only
 * when that provider is a PublicMorozovProvider or a FilteringFilterProvider. Subfilters, looked
 * up by field name, hold the filter for a nested value.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.PropertyWriter
import com.fasterxml.jackson.databind.ser.std.MapProperty
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Property filter that writes only the listed fields and the fields that have subfilters.
 */
class FilteringPropertyFilter(val entityClass: Class<out Any>?,
                              private val fields: Set<String> = emptySet(),
                              internal val subfilters: Map<String, FilteringPropertyFilter> = emptyMap()
) : PropertyFilter {
    /**
     * Runs block only for an included name. For example, fields {name} with subfilters {owner}
     * writes name and owner but skips id.
     */
    private fun include(prov: SerializerProvider, fieldName: String, block: () -> Unit) {
        // When implicit type output is disabled, "$type" is written even if it is not listed.
        if (fields.contains(fieldName) || subfilters.contains(fieldName) || ((!GapFilteringJsonProvider.IMPLICIT_TYPE_ENABLED && fieldName == "\$type"))) {
            val provider = prov.filterProvider
            // the active filter is kept on the provider's stack while the property is written
            when (provider) {
                is PublicMorozovProvider -> {
                    // Pushing before and popping after the write keeps this filter on top only
                    // while this property's output is produced.
                    provider.push(this);
                    block()
                    provider.pop()
                }
                is FilteringFilterProvider -> {
                    provider.stack.push(this);
                    block()
                    provider.stack.pop()
                }
                else -> block()
            }
        }
    }

    companion object {
        /**
         * Reflective handles to private Jackson members, resolved once when the companion loads.
         * If a member is missing, that load fails.
         */
        val keySerializerField: Field = MapProperty::class.java.getDeclaredField("_keySerializer").also { it.isAccessible = true }
        val valueSerializerField: Field = MapProperty::class.java.getDeclaredField("_valueSerializer").also { it.isAccessible = true }
        val withFilterIdMethod: Method = BeanSerializer::class.java.getDeclaredMethod("withFilterId", Object::class.java).also { it.isAccessible = true }
    }

    override fun serializeAsField(pojo: Any, jgen: JsonGenerator, prov: SerializerProvider, writer: PropertyWriter) {
        include(prov, writer.name) {
            writer.serializeAsField(pojo, jgen, prov)
        }
    }

    override fun serializeAsElement(elementValue: Any, jgen: JsonGenerator, prov: SerializerProvider, writer: PropertyWriter) {
        include(prov, writer.name) {
            writer.serializeAsElement(elementValue, jgen, prov)
        }
    }

    override fun depositSchemaProperty(writer: PropertyWriter, propertiesNode: ObjectNode, prov: SerializerProvider) {
        include(prov, writer.name) {
            writer.depositSchemaProperty(propertiesNode, prov)
        }
    }

    override fun depositSchemaProperty(writer: PropertyWriter, objectVisitor: JsonObjectFormatVisitor, prov: SerializerProvider) {
        include(prov, writer.name) {
            writer.depositSchemaProperty(objectVisitor, prov)
        }
    }

    /**
     * Returns null when no nested filter was given for the field.
     */
    fun findSubFilter(fieldName: String): FilteringPropertyFilter? {
        return subfilters[fieldName]
    }
}
