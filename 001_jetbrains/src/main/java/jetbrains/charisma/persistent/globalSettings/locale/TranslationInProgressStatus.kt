/*
 * Translation status whose message reports the localization service's current translation progress
 * text.
 */
package jetbrains.charisma.persistent.globalSettings.locale

import jetbrains.charisma.installation.localizationService

open public class TranslationInProgressStatus : TranslationStatus() {
  open val message: String?
    @jetbrains.gap.resource.Property
    get() = localizationService.translationStatus
}
