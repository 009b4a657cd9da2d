package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

/**
 * This factory returns sub resource with this type applied to entity,
 * that has entity-valued sub property,
 * parent for subresource will be property.get(parent) object,
 * from which delegate will be created
 */
class SingleValueResourceFactory<Type : Entity, Target : Any?> : ReadOnlyResourceFactory<Type, Target> {
    override fun getSubResourceForEntity(
        parent: Type,
        property: KProperty1<Type, Target>,
        filter: ((Type, Any?) -> Boolean)?
    ): Any? {
        val targetProperty = property.get(parent)
        // The filter sees the property value itself, which may be null. A rejected value yields
        // null.
        return if (filter == null || filter(parent, targetProperty)) {
            // Entity is tested before Map, so a value that is both is wrapped as
            // SingleValueWithSubResources. Null and other types yield null.
            when (targetProperty) {
                is Entity -> SingleValueWithSubResources(targetProperty)
                is Map<*, *> -> MapWithSubResources(targetProperty)
                else -> null
            }
        } else null
    }
}
