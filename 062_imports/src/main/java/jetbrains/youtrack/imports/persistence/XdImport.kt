package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.imports.persistent.ImportImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp

/**
 * An import run by its script; a continuous import is started again on every tick of the
 * continuous import schedule.
 */
open class XdImport(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ImportImpl, XdImport>()

    var continuous by xdBooleanProp()
    var canAutoUnload by xdBooleanProp()

    /**
     * Runs the import's script in the background.
     */
    fun start() = XdImport.mpsType.start(entity)
}
