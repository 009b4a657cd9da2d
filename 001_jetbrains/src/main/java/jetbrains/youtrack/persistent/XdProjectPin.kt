/*
 * Records whether a user has pinned a project. Its entity type is bound to ProjectPinImpl, which
 * does the reads and writes.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.ProjectPinImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1

open class XdProjectPin(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ProjectPinImpl, XdProjectPin>()

    var pinned by xdBooleanProp()
    /**
     * Deleting the user or the project removes the pin record.
     */
    var user by xdLink1(XdUser, onDelete = OnDeletePolicy.CASCADE)
    var project by xdLink1(XdProject, onDelete = OnDeletePolicy.CASCADE)
}
