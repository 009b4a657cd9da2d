package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.version.ProjectVersionImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdNullableLongProp

/**
 * A version of a versions bundle; a version not yet released has no release date.
 */
class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<ProjectVersionImpl, XdProjectVersion>()

    var releaseDate by xdNullableLongProp()
    var released by xdBooleanProp()
    var archived by xdBooleanProp()
}
