/*
 * Gives every user profile default UI customization settings, processing all profiles in batches
 * with a progress message, then marks this refactoring as applied.
 */
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserProfile

class RefactoringAddFieldsToProfile(): XdRefactoring() {
    /**
     * Shown to the refactoring runner in place of a class-derived name.
     */
    override fun getName(): String = "Add UI customization fields to user profiles"

    override fun apply(meta: XdApplicationMetaData) {
        XdUserProfile.all().processInBatches("Adding UI customizations to user profiles : %d"){
            profile -> profile.setDefaultUICustomizationSettings()
        }
        // Reached only after every profile batch has been processed.
        markApplied()

    }
}
