package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.build.BuildImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdNullableLongProp

/**
 * A build of a builds bundle; unassembled builds have no assemble date.
 */
class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<BuildImpl, XdBuild>()

    var assembleDate by xdNullableLongProp()
}
