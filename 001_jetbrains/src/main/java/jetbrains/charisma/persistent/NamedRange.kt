/*
 * Defines an enum entity whose persistent class instance is resolved through the entity's store.
 */
package jetbrains.charisma.persistent

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.youtrack.gaprest.db.EnumEntity

open class NamedRange : EnumEntity() {
    /**
     * Evaluated on each access: casts the store to the transient implementation and fetches its
     * cached instance.
     */
    override val mpsClass: NamedRangeImpl get() = (entity.getStore() as TransientEntityStoreImpl).getCachedPersistentClassInstance(NamedRangeImpl::class.java) as NamedRangeImpl
}
