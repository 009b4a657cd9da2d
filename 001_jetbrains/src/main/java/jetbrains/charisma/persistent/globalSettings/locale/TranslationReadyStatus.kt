/*
 * Finished-translation status exposing the service's error message.
 */
package jetbrains.charisma.persistent.globalSettings.locale

import jetbrains.charisma.installation.localizationService

open public class TranslationReadyStatus : TranslationStatus() {
  open val message: String?
  @jetbrains.gap.resource.Property
  get() = localizationService.translationErrorMessage

  /**
   * True only for a non-null, non-empty message; "" gives false.
   */
  open val hasErrors: Boolean
    @jetbrains.gap.resource.Property
    get() {
      return !this.message.isNullOrEmpty()
    }
}
