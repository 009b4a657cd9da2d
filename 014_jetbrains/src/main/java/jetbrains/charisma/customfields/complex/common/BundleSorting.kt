/*
 * Stores how a bundle sorts its elements: a descending flag, the property to sort by, and the
 * parent bundle reached through its sorting link. updateFrom copies the flag and the property
 * after the base fields. The parent bundle is not changed there.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundleSorting
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import kotlinx.dnq.toXd

open class BundleSorting : XdDatabaseEntity() {
    override val xdEntity: XdBundleSorting get() = entity.toXd()

    public var desc: Boolean by boolean()

    public var property: BundleSortingProperty? by directed(BundleSortingProperty::class)

    /**
     * Resolved as the BaseBundle whose sorting property points at this entity.
     */
    public var bundle: BaseBundle<*>? by parent_wrapper(BaseBundle::class.java, BaseBundle<*>::sorting)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        apply(that, BundleSorting::desc)
        applyLink(that, BundleSorting::property)
    }
}
