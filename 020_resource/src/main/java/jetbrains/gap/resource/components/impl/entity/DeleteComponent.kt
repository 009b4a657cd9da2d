/*
 * Provides a deletion hook plus an access check that only entities implementing Secured enforce;
 * null passes.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

interface DeleteComponent<Type: Entity> {
    fun doDelete(entity: Type)
    fun assertDeleteAccess(entity: Type?) {
        if (entity is Secured) {
            entity.assertDeleteAccess()
        }
    }
}
