/*
 * Adapts a stored field bundle to a resource. Reads go through the entity converted with toXd, and
 * updateFrom merges an incoming bundle into this one. The sorting child is deleted, updated in
 * place or newly saved, depending on what the input carries. Then the values collection is
 * reconciled by element id. Only properties the input provides are touched, so a partial payload
 * leaves the other parts unchanged.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.helpers.child
import jetbrains.youtrack.gaprest.db.util.save
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd

abstract class BaseBundle<T : BundleElement> : Bundle<T>() {
    override val xdEntity: XdFieldBundle<*>
        get() = entity.toXd()

    abstract var values: Collection<T>

    abstract val sortOrder: BundleSortOrder<T>
    val elementsOrder: EntitySortOrder<T> by editableDelegate { sortOrder }.resource(SingleValueResourceFactory())
    var sorting: BundleSorting? by child(BundleSorting::bundle)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that.provides(BaseBundle<*>::sorting)) {
            if ((that as BaseBundle<*>).sorting == null) {
                sorting?.xdEntity?.delete()
            } else {
                // The enclosing branch already knows that.sorting is not null, so the !! here
                // cannot throw.
                if (sorting != null) sorting?.updateFrom(that.sorting!! as Entity)
                else sorting = that.sorting?.save()
            }
        }
        if (that is BaseBundle<*> && that.provides(BaseBundle<*>::values)) {
            // Elements matched by id keep their entity and take the incoming ordinal;
            // unmatched existing ones are deleted, the remaining incoming ones are saved and added.
            val oldValue = values
            val newValue = that.values
            // Incoming elements that provide no id never enter this map, so they always end up
            // saved as new elements below.
            val withId = HashMap<String?, BundleElement>()
            newValue.forEach {
                if (it.provides(Entity::id)) {
                    withId[it.id] = it
                }
            }

            for (it in oldValue) {
                val id = it.id
                if (withId.containsKey(id)) {
                    withId.remove(id)?.let { correspondingFromInput ->
                        if (correspondingFromInput.provides(BundleElement::ordinal)) {
                            it.ordinal = correspondingFromInput.ordinal
                        }
                    }
                } else {
                    // An existing element whose id is not among the incoming ids is removed from
                    // storage, not only from the collection.
                    it.xdEntity.delete()
                }
            }
            // Keeps incoming elements without an id plus those whose id matched no existing
            // element, since matched ids were removed from withId in the loop. Example: existing
            // a, b and incoming a, c, and one without an id. a keeps its entity, b is deleted, and
            // c and the id-less one are saved.
            val result = newValue.filter { !(it.provides(Entity::id) && !withId.containsKey(it.id)) }
                .map { it.save() as BundleElement }

            @Suppress("UNCHECKED_CAST")
            (oldValue as MutableCollection<BundleElement>).addAll(result)
        }
    }

    override fun canUpdate(): Boolean = xdEntity.isAccessible(Operation.UPDATE)

    override val fieldDefaultUsages: XdQuery<XdEntity> get() = xdEntity.fieldDefaultUsages
    override val projectFieldUsages: XdQuery<XdEntity> get() = xdEntity.projectFieldUsages
}
