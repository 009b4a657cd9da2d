/*
 * Adds naming rules on top of Jackson's standard annotations. Setters are matched to Kotlin `is`
 * properties, members marked with Property take its name, and Entity classes get an untyped entity
 * deserializer.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedMember
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector
import com.fasterxml.jackson.databind.PropertyName
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Property

open class GapAnnotationIntrospector : NopAnnotationIntrospector() {
    companion object {
        /**
         * Pairs the standard Jackson introspector as primary with this one as secondary, which
         * answers where the primary gives nothing.
         */
        fun create(): AnnotationIntrospector =
                AnnotationIntrospector.pair(JacksonAnnotationIntrospector(), GapAnnotationIntrospector())
    }

    /**
     * For setEnabled the candidate name is isEnabled, and it is returned only if the declaring
     * class has a method of that name.
     */
    override fun findImplicitPropertyName(param: AnnotatedMember): String? {
        val name: String = param.name
        // a setter `setX` belongs to a Kotlin property `isX` when the class declares `isX`
        if (name.startsWith("set") && name.length >= 4) {
            // The length check of at least four guarantees that name[3] exists before setX is
            // turned into isX.
            val kotlinName = "is" + Character.toUpperCase(name[3]) + name.substring(4)
            val fields = param.declaringClass.declaredMethods
            if (fields.any { it.name == kotlinName }) return kotlinName
        }
        // Names accepted by isKotlinIsGetter are kept as they are.
        if (isKotlinIsGetter(name)) return name


        return super.findImplicitPropertyName(param)
    }

    override fun findNameForSerialization(a: Annotated): PropertyName? = propertyName(a)

    override fun findNameForDeserialization(a: Annotated): PropertyName? = propertyName(a)

    /**
     * A member marked with Property is a JSON property, under the annotation's name when it has one.
     */
    private fun propertyName(a: Annotated): PropertyName? {
        val property = a.getAnnotation(Property::class.java) ?: return null
        // @Property("full_name") gives full_name, while an empty value gives USE_DEFAULT, which
        // keeps the default name.
        return if (property.value.isEmpty()) PropertyName.USE_DEFAULT else PropertyName.construct(property.value)
    }

    override fun findDeserializer(a: Annotated): Any? {
        val annotated = a.annotated
        // Only classes assignable to Entity.clazz are handled here, and everything else falls back
        // to the default lookup.
        if (annotated is Class<*> && Entity.clazz.isAssignableFrom(annotated)) {
            return GapUntypedEntityDeserializer(annotated)
        }
        return super.findDeserializer(a)
    }
}
