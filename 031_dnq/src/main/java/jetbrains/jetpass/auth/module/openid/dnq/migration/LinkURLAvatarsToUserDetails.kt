/*
 * Migrates URL avatars that still hold a "details" link. An avatar whose details are OpenID is
 * re-linked from the details side, and its own link is cleared. Any other avatar with details is
 * deleted. Avatars without details are not selected and stay untouched.
 */
package jetbrains.jetpass.auth.module.openid.dnq.migration

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.asSequence

class LinkURLAvatarsToUserDetails : PluggedMigrationImpl() {

    override fun apply() {
        // `doUnit` receives an item source, an action for each item and a count message with one
        // `%d`.
        RefactoringUtil.doUnit(
                {
                    // Filtering on a non-null link means each avatar is picked only while it is
                    // still unmigrated, because the action clears or deletes it.
                    XdURLAvatar.all().asSequence().filter { it.details != null }.asIterable()
                },
                {
                    val details = it.details
                    if (details is XdOpenIDUserDetails) {
                        // The link is set on the details first and only then cleared on the
                        // avatar, so the avatar stays reachable through one side at each step.
                        details.urlAvatar = it
                        it.details = null
                    } else {
                        it.delete()
                    }
                },
                "Updated %d URLAvatar(s)"
        )
    }

    // Reads and writes the avatar's "details" link directly on the underlying entity
    private var XdURLAvatar.details: XdBaseUserDetails?
        get() = AssociationSemantics.getToOne(entity, "details")?.let { XdBaseUserDetails.wrap(it) }
        set(value) {
            // Passing null clears the link; otherwise the wrapped entity is stored.
            DirectedAssociationSemantics.setToOne(entity, "details", value?.entity)
        }
}
