/*
 * Persists a watch rule tying one user to one watch folder, with per-type boolean flags. Creation
 * and flag access go through the legacy WatchRuleImpl on the raw entity, and this class wraps the
 * result.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdWatchRule(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<WatchRuleImpl, XdWatchRule>() {
        fun findOrNew(owner: XdUser, watchFolder: XdWatchFolder): XdWatchRule {
            // The legacy type looks up or creates the rule from the two raw entities, and toXd
            // wraps it.
            val orCreate = WatchRuleImpl.getOrCreate(owner.entity, watchFolder.entity)
            return orCreate.toXd()
        }
    }

    var watchFolder: XdWatchFolder by xdParent(XdWatchFolder::watchRules)

    /**
     * Deleting the user clears this link instead of deleting the rule.
     */
    var owner: XdUser by xdLink1(XdUser::watchRules, onDelete = OnDeletePolicy.CLEAR)

    var mask by xdIntProp()

    /**
     * Both operators cast mpsType to WatchRuleImpl and pass this entity, so each flag read and
     * write runs through the legacy code.
     */
    operator fun set(type: RuleType, value: Boolean) {
        (mpsType as WatchRuleImpl).set(type, value, entity)
    }

    operator fun get(type: RuleType): Boolean = (mpsType as WatchRuleImpl).`is`(type, entity)
}
