/*
 * Adds the reverse link from each user group back to the SharingSetting entities that reference
 * it. It works on raw entities in a persistent-store transaction, then marks the refactoring
 * applied in a separate transient-store transaction.
 */
package jetbrains.youtrack.refactoring

import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.StoreTransactionalExecutable
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.getPersistentEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData

class RefactoringMakeSharingSettingGroupBidir : XdRefactoring() {
    override fun requireTnx() = false

    override fun getName(): String = "Convert SharingSetting.userGroup link to UserGroup to bidirectional"

    override fun apply(meta: XdApplicationMetaData) {

        val userGroupLink = "userGroup"
        val sharedFolderSettingsLink = "sharedFolderSettings"

        getPersistentEntityStore().executeInTransaction(StoreTransactionalExecutable { txn ->
            txn.getAll("SharingSetting").forEach {
                val link = it.getLink(userGroupLink)
                if (link != null) {
                    // Adds the setting to the group's sharedFolderSettings, making the link
                    // navigable from both ends.
                    link.addLink(sharedFolderSettingsLink, it)
                }
            }
        })


        // Runs only after the entity transaction has completed without throwing.
        DnqUtils.getTransientStore().transactional {
            markApplied()
        }
    }
}
