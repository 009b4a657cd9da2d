/*
 * Stores a required link from a local project and a required string naming the project to export
 * resources into, in the LegacyStoreContainer store. The companion's new fills both values in one
 * step.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdProjectExportSpec(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectExportSpec>("ProjectExportSpec", LegacyStoreContainer) {
        fun new(project: XdProject, uuid: String): XdProjectExportSpec {
            return XdProjectExportSpec.new {
                localProject = project
                hubProjectToExportResourceInto = uuid
            }
        }
    }

    /**
     * CASCADE means deleting the project deletes this record too.
     */
    var localProject by xdLink1(XdProject, onDelete = OnDeletePolicy.CASCADE)
    var hubProjectToExportResourceInto by xdRequiredStringProp()
}
