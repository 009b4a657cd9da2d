/*
 * Acts on the current transient session: flush writes its pending changes, and resolveXd loads the
 * entity with this id as type XD.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

fun flush() {
    DnqUtils.getCurrentTransientSession().flush()
}

private inline fun <XD : XdEntity> EntityId.resolveXd(): XD {
    val entity = DnqUtils.getCurrentTransientSession().getEntity(this)
    return entity.toXd()
}
