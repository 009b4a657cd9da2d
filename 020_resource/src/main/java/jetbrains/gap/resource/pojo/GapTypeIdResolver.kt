package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.DatabindContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase
import jetbrains.gap.resource.Entity

/**
 * Type ids of entities ("$type"): an entity gives its own $type, which by default is its class
 * name; an id is read back as the class of that name, or as the base type when no such class is
 * known.
 */
class GapTypeIdResolver : TypeIdResolverBase() {
    override fun idFromValue(value: Any): String = (value as? Entity)?.`$type` ?: value.javaClass.name

    override fun idFromValueAndType(value: Any?, suggestedType: Class<*>): String =
            if (value != null) idFromValue(value) else suggestedType.name

    override fun typeFromId(context: DatabindContext, id: String): JavaType =
            context.constructType(classForId(id) ?: _baseType?.rawClass ?: Entity::class.java)

    override fun getMechanism(): JsonTypeInfo.Id = JsonTypeInfo.Id.CUSTOM

    companion object {
        /**
         * The class named id, or null.
         */
        fun classForId(id: String): Class<*>? {
            val loaders = listOfNotNull(Thread.currentThread().contextClassLoader, GapTypeIdResolver::class.java.classLoader)
            for (loader in loaders) {
                try {
                    return Class.forName(id, false, loader)
                } catch (e: ClassNotFoundException) {
                    // try the next loader
                } catch (e: LinkageError) {
                    // not a loadable class name
                }
            }
            return null
        }
    }
}
