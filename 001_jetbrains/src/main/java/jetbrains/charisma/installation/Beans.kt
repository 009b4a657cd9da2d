/*
 * Looks up the localization service bean by name on every property read.
 */
package jetbrains.charisma.installation

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.LocalizationService

val localizationService get() = ServiceLocator.getBean("localizationController") as LocalizationService
