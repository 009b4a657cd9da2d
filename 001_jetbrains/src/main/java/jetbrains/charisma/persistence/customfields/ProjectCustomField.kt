package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * Assumes the entity's store is a TransientEntityStoreImpl, or the cast fails. The wrapper is
 * picked by the type of the field's prototype, so the returned subclass matches that type.
 */
fun DatabaseEntity.wrapProjectCustomField(entity: Entity): jetbrains.charisma.persistence.customfields.ProjectCustomField {
    val store = this.entity.store as TransientEntityStoreImpl
    val prototype = store.getCachedPersistentClassInstance(CustomFieldPrototypeImpl::class.java) as CustomFieldPrototypeImpl
    val fieldType = prototype.getType(AssociationSemantics.getToOne(entity, jetbrains.charisma.persistence.customfields.ProjectCustomField.PROTOTYPE))
    return bundleTypeAwareCollection.getTypeAware(fieldType).wrapProjectCustomField(entity)
}
