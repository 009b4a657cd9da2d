package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent

/**
 * How a field bundle orders its elements: by which property and in which direction. It belongs to
 * the bundle that holds it as its sorting.
 */
class XdBundleSorting(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundleSorting>("BundleSorting", LegacyStoreContainer)

    var desc by xdBooleanProp()
    var property by xdLink0_1(XdBundleSortingProperty)
    var sortingOpposite: XdFieldBundle<*> by xdParent(XdFieldBundle<*>::sorting)
}
