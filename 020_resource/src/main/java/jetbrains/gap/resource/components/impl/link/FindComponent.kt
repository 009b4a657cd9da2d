/*
 * Resolves an incoming entity value to a stored one by adapting it as a POJO to baseType, looking
 * it up through the implementer's doFind, then checking access.
 */
package jetbrains.gap.resource.components.impl.link

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt

import kotlin.reflect.KClass

interface FindComponent<Type : Entity> {

    val baseType: KClass<out Type>

    fun find(value: Type): Type? {
        @Suppress("UNCHECKED_CAST")
        val found = doFind(adapt(value as POJO, baseType.java) as Type)
        assertCanAccess(found)
        return found

    }

    fun doFind(value: Type): Type?

    fun assertCanAccess(entity: Type?) {
        // Null and non-Secured results pass without any check.
        if (entity is Secured) {
            entity.assertAccess()
        }
    }
}
