/*
 * Persistent sharing settings owned by a watch folder through one of two parent links, with an
 * optional user group link; the companion binds it to the legacy SharingSettingImpl type.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.watchFolder.SharingSettingImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent

@Suppress("unused")
open class XdSharingSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<SharingSettingImpl, XdSharingSettings>()

    var watchFolder: XdWatchFolder by xdParent(XdWatchFolder::sharingSetting)
    var watchFolderUpdate: XdWatchFolder by xdParent(XdWatchFolder::updateShareSetting, dbPropertyName = "watchFolder_update")

    /**
     * Deleting the linked user group deletes these settings too.
     */
    var userGroup: XdUserGroup? by xdLink0_1(XdUserGroup::sharedFolderSettings, onTargetDelete = OnDeletePolicy.CASCADE)
}
