/*
 * Builds a new status on each read, choosing the in-progress or ready type from the localization
 * service.
 */
@file:JvmName("TranslationStatusKt")

package jetbrains.charisma.persistent.globalSettings.locale

import jetbrains.charisma.installation.localizationService

val translationStatus: TranslationStatus get() {
    return if (localizationService.isTranslationInProgress()) TranslationInProgressStatus() else TranslationReadyStatus()
}
