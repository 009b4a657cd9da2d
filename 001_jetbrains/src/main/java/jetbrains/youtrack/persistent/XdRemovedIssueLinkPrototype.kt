/*
 * Legacy entity for a removed issue link prototype with a required name, which the companion's
 * find looks up.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.RemovedIssueLinkPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdRequiredStringProp

open class XdRemovedIssueLinkPrototype(entity: Entity) : XdAbstractIssueLinkPrototype(entity) {
    var name by xdRequiredStringProp()

    companion object : XdLegacyEntityType<RemovedIssueLinkPrototypeImpl, XdRemovedIssueLinkPrototype>() {
        // Only the argument is trimmed before the exact match. It returns null when nothing
        // matches and the first hit otherwise.
        fun find(name: String) = XdRemovedIssueLinkPrototype.filter { it.name eq name.trim() }.firstOrNull()
    }
}
