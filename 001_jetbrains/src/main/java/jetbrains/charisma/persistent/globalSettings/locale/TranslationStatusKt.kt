@file:JvmName("TranslationStatusKt")

package jetbrains.charisma.persistent.globalSettings.locale

import jetbrains.charisma.installation.localizationService

fun getTranslationStatus(): TranslationStatus {
    // A new status object is built on each call from the current progress state.
    return if (localizationService.isTranslationInProgress()) TranslationInProgressStatus() else TranslationReadyStatus()
}
