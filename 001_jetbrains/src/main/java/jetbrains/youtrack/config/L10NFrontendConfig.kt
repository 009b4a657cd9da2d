/*
 * Supplies localization settings to the frontend: the language, the locale tag and the predefined
 * queries. The locale is the localization service's target locale when one is set, otherwise the
 * application's stored locale.
 */
package jetbrains.youtrack.config

import java.util.Locale

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.l10n.predefinedQueriesProvider
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class L10NFrontendConfig: SingletonEntity() {
    /**
     * For example, the locale en-US yields "en".
     */
    val language by readOnlyDelegate {
        (localizationService.targetLocale ?: ApplicationMetaDataImpl.getLocale()).language.lowercase(Locale.getDefault())
    }

    val translationsUrl by readOnlyDelegate {
        // This holds the locale's language tag, for example "en-US", not a full URL.
        getLocale()
    }

    fun getLocale() = (localizationService.targetLocale ?: ApplicationMetaDataImpl.getLocale()).toLanguageTag()

    fun getPredefinedQueries() = predefinedQueriesProvider.predefinedQueries
}
