/*
 * Exposes two beans as top-level properties that fetch them from the ServiceLocator by name and
 * cast them on every read.
 */
package jetbrains.charisma.plugin

import jetbrains.charisma.plugins.AppLifecycleListeners
import jetbrains.springframework.configuration.runtime.ServiceLocator

val appLifecycleListeners: AppLifecycleListeners
    get() = ServiceLocator.getBean("appLifecycleListeners") as AppLifecycleListeners

val userSuggestionFilteringFeatureFlag: StrictSuggestFilter
    get() = ServiceLocator.getBean("userSuggestionFilteringFeatureFlag") as StrictSuggestFilter
