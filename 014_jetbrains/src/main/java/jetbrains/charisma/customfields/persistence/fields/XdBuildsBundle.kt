/*
 * Binds a builds bundle entity to its legacy type and exposes its elements as builds in the order
 * sortedChildren gives. Assemble date is offered as an extra sort property.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

class XdBuildsBundle(entity: Entity) : XdFieldBundle<XdBuild>(entity) {
    companion object : XdLegacyEntityType<BuildsBundleImpl, XdBuildsBundle>()

    /**
     * Wraps sortedChildren as a query of XdBuild, so callers get typed builds without a cast.
     */
    override val sortedElements: XdQuery<XdBuild>
        get() = sortedChildren.asQuery(XdBuild)

    /**
     * Builds can also be ordered by their assemble date.
     */
    override val supportedSortProperties: Collection<XdBundleSortingProperty>
        get() = listOf(XdBundleSortingProperty.NAME, XdBundleSortingProperty.ASSEMBLE_DATE, XdBundleSortingProperty.SEM_VER)
}
