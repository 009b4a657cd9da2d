package jetbrains.youtrack.api.l10n

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Both are getters, so each access does a fresh bean lookup.
 */
val localizer get() = ServiceLocator.getBean("localizer") as YouTrackLocalizer
val predefinedQueriesProvider get() = ServiceLocator.getBean("predefinedQueriesProvider") as PredefinedQueriesProvider

/**
 * The same bean for callers that ask for it by the getter's name.
 */
@JvmName("localizerBean")
fun getLocalizer() = localizer
