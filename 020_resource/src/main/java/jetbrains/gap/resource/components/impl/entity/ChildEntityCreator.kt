/*
 * Creation calls setParent on each new entity, so subclasses decide how it attaches to its parent.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityCreator

interface ChildEntityCreator<Type: Entity>: EntityCreator<Type> {
    fun setParent(entity: Type)

    override fun create(clazz: Class<out Type>, vararg args: Any): Type =
        super.create(clazz, *args).apply { setParent(this) }
}
