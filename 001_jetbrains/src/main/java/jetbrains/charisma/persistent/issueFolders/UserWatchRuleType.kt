package jetbrains.charisma.persistent.issueFolders

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.core.watchFolder.RuleType

/**
 * The user is left out of JSON output but still drives the access checks.
 */
open class UserWatchRuleType(@JsonIgnore override val user: Entity? = null,
                             private val watchFolder: Entity? = null,
                             type: RuleType? = null) : WatchRuleType(type), SecuredWatchRule {
    /**
     * Enabled by default unless the rule type is OLD.
     */
    var enabled by delegate { type != RuleType.OLD }

    private fun getMpsClass(): WatchFolderImpl = watchFolder!!.asPersistentClass() as WatchFolderImpl

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // The base fields are copied first, then the enabled flag from the incoming resource.
        apply(that, UserWatchRuleType::enabled)
    }
}
