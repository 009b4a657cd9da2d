/*
 * Wraps a watch folder entity for Xodus-DNQ, while its sharing, access, watch and ordering logic
 * lives in the WatchFolderImpl persistent class; each method looks that class up again and
 * forwards the call, passing this folder's entity last.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.watchFolder.RuleType

import kotlinx.dnq.toXd
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChildren0_N

open class XdWatchFolder(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdLegacyEntityType<WatchFolderImpl, XdWatchFolder>()

    /** The persistent class of this folder's own type (tag, saved search), which knows its owner. */
    private val mpsType: WatchFolderImpl get() = DnqUtils.getPersistentClassInstance(entity, "WatchFolder")

    /**
     * Both 0..1 child links target XdSharingSettings but use different back-reference properties,
     * so each holds at most one settings record.
     */
    var sharingSetting by xdChild0_1(XdSharingSettings::watchFolder)
    var updateShareSetting by xdChild0_1(XdSharingSettings::watchFolderUpdate)
    val watchRules by xdChildren0_N(XdWatchRule::watchFolder)

    /**
     * A null group is forwarded as a null entity.
     */
    fun shareWith(group: XdUserGroup?) {
        mpsType.setShareGroup(group?.entity, entity)
    }

    fun shareUpdateWith(group: XdUserGroup?) {
        mpsType.setUpdateShareGroup(group?.entity, entity)
    }

    /**
     * When no user is passed, the current user is read again on each call.
     */
    fun isAccessible(operation: Operation, user: XdUser = currentUser.get().toXd()): Boolean {
        return mpsType.isFolderAccessible(operation, user.entity, entity)
    }

    fun isWatched(user: XdUser, ruleType: RuleType): Boolean {
        return mpsType.isWatched(user.entity, ruleType, entity)
    }

    /**
     * Passes true as getWatchRule's second argument and wraps the returned entity with toXd.
     */
    fun getOrCreateWatchRule(user: XdUser): XdWatchRule {
        return mpsType.getWatchRule(user.entity, true, entity).toXd()
    }

    fun resetOrder() {
        mpsType.resetOrder(entity)
    }
}
