/*
 * Maps issue link prototypes to a typed entity that holds a required association name for each
 * direction, and exposes an issue's linked issues as typed wrappers.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.AbstractIssueLinkPrototypeImpl
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp

abstract class XdAbstractIssueLinkPrototype(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<AbstractIssueLinkPrototypeImpl, XdAbstractIssueLinkPrototype>()

    var sourceToTargetAssociationName by xdRequiredStringProp()
    var targetToSourceAssociationName  by xdRequiredStringProp()

    /**
     * Passes the outward flag and the raw entity to the legacy type, which produces the name.
     */
    fun getAssociationName(outward: Boolean): String = mpsType.getAssociationName(outward, entity)
}

/**
 * Wraps each entity that IssueLinkPrototypeUtil returns as an XdIssue.
 */
val XdIssue.allLinkedIssues: Iterable<XdIssue>
    get() = IssueLinkPrototypeUtil.getAllLinkedIssues(entity).map { it.toXd<XdIssue>() }
