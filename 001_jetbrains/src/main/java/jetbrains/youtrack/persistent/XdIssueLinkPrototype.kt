package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.DirectedLink
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A link type between issues: its name, the outward (source to target) and inward (target to
 * source) role names, their localized forms, and whether it is directed and an aggregation.
 */
open class XdIssueLinkPrototype(entity: Entity) : XdAbstractIssueLinkPrototype(entity) {
    companion object : XdLegacyEntityType<IssueLinkPrototypeImpl, XdIssueLinkPrototype>()

    var name by xdRequiredStringProp()
    var localizedName by xdStringProp()
    var sourceToTarget by xdRequiredStringProp()
    var localizedSourceToTarget by xdStringProp()
    /**
     * Required only for directed link types.
     */
    var targetToSource by xdStringProp()
    var localizedTargetToSource by xdStringProp()
    var directed by xdBooleanProp()
    var aggregation by xdBooleanProp()

    val sourceToTargetPresentation: String get() = mpsType.getSourceToTargetPresentation(entity)

    /**
     * Null for an undirected link type that has no inward name.
     */
    val targetToSourcePresentation: String? get() = mpsType.getTargetToSourcePresentation(entity)

    val isTranslatable: Boolean get() = mpsType.isTranslatableLink(entity)

    fun getDirectedLink(direction: LinkDirection): DirectedLink = mpsType.getDirectedLink(direction, entity)

    fun getRoleName(outward: Boolean): String = mpsType.getRoleName(outward, entity)

    fun getRoleNameInDefaultLocale(outward: Boolean): String = mpsType.getDefaultLocaleRoleName(outward, entity)

    /**
     * Links the issues with a link of this type, from source to target.
     */
    fun link(from: XdIssue, to: XdIssue) = mpsType.link(from.entity, to.entity, entity)
}
