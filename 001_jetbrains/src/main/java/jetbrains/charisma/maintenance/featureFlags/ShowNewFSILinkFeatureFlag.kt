/*
 * Spring service for a per-group flag for the new FSI link, given only its key and name. It is not
 * internal, so it is always listed, and it can be switched off.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFeatureFlag
import org.springframework.stereotype.Service

@Service("showNewFSILinkFeatureFlag")
class ShowNewFSILinkFeatureFlag : PerGroupFeatureFlag(
    "jetbrains.youtrack.feature.newFSILink",
    "Link to new FSI"
) {
    override fun isInternal() = false

    override fun canBeSwitchedOff() = true
}
