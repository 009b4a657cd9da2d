/*
 * Adjusts JAXB-based Jackson introspection so that collection-typed members keep the inclusion
 * passed in. Every other member gets the JAXB rule.
 */
package jetbrains.jetpass.rest.common

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class JetPassAnnotationIntrospector : JaxbAnnotationIntrospector() {
    override fun findSerializationInclusion(annotated: Annotated, include: JsonInclude.Include?): JsonInclude.Include? {
        // collection fields keep the given inclusion instead of the JAXB-derived one
        val clz = getClassFromType(annotated.genericType)
        return if (clz != null && Collection::class.java.isAssignableFrom(clz)) {
            include
        } else {
            super.findSerializationInclusion(annotated, include)
        }
    }

    /**
     * Unwraps a generic type to its raw class, so List<String> gives List. Wildcards and type
     * variables give null and fall through to the JAXB rule.
     */
    private fun getClassFromType(type: Type): Class<*>? {
        return when (type) {
            is ParameterizedType -> getClassFromType(type.rawType)
            is Class<*> -> type
            else -> null
        }
    }
}
