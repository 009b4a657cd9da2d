/*
 * Wraps a user's watch folder and one of its watch rules as a resource entity whose properties
 * come from delegates. The folder is shown only when the user's profile is readable, and the rule
 * is shown as a single-value nested resource. The deprecated pinned flag is read and written
 * through the rule's WatchRuleImpl.
 */
package jetbrains.charisma.persistent.issueFolders

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl

import kotlin.reflect.KProperty

class UserWatchRules(@field:JsonIgnore override val user: jetbrains.exodus.entitystore.Entity? = null,
                     @field:JsonIgnore val folder: WatchFolder? = null,
                     @field:JsonIgnore val rule: WatchRule? = null) : DelegateProvider<Entity>(), SecuredWatchRule {

    /**
     * The getter needs folder to be non-null, and the filter hides the value unless
     * User.canReadProfile accepts user.
     */
    val watchFolder: WatchFolder by editableDelegate(getter = { folder!! }).filter { _, _ -> User.canReadProfile(user) }
    val watchRule: WatchRule? by readOnlyDelegate(getter = { rule }).resource(SingleValueResourceFactory())

    @Deprecated("Use watchRule.pinned instead")
    var pinned: Boolean by delegate {
        object : PropertyDelegate<UserWatchRules, Boolean>(simple()) {
            override fun getValue(thisRef: UserWatchRules, property: KProperty<*>): Boolean {
                // With no rule or rule class, reading gives false.
                return getWatchRuleClazz()?.`is`(RuleType.PINNED, rule?.entity)
                        ?: false
            }

            override fun setValue(thisRef: UserWatchRules, property: KProperty<*>, value: Boolean) {
                // Both flags are written as opposites, so true sets PINNED and clears UNPINNED;
                // with no rule class nothing is written.
                getWatchRuleClazz()?.apply {
                    set(RuleType.PINNED, value, rule?.entity)
                    set(RuleType.UNPINNED, !value, rule?.entity)
                }
            }
        }
    }

    internal fun getWatchRuleClazz(): WatchRuleImpl? {
        return rule?.mpsClass
    }

    /**
     * Needs folder to be non-null.
     */
    override val id: String get() = folder!!.id

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Copies pinned after the base update has run.
        apply(that, UserWatchRules::pinned)
    }
}
