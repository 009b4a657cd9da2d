/*
 * Binds a versions bundle entity to its legacy type and exposes its elements as project versions
 * in the order sortedChildren gives. Release date is offered as an extra sort property.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.version.ProjectVersionsBundleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

class XdProjectVersionsBundle(entity: Entity) : XdFieldBundle<XdProjectVersion>(entity) {
    companion object : XdLegacyEntityType<ProjectVersionsBundleImpl, XdProjectVersionsBundle>()

    /**
     * Wraps sortedChildren as a query of XdProjectVersion, so callers get typed versions without a
     * cast.
     */
    override val sortedElements: XdQuery<XdProjectVersion>
        get() = sortedChildren.asQuery(XdProjectVersion)

    /**
     * Versions can also be ordered by their release date.
     */
    override val supportedSortProperties: Collection<XdBundleSortingProperty>
        get() = listOf(XdBundleSortingProperty.NAME, XdBundleSortingProperty.RELEASE_DATE, XdBundleSortingProperty.SEM_VER)
}
