/*
 * Exposes the plugged refactoring container as a top-level property looked up from the Spring
 * service locator.
 */
package jetbrains.youtrack.refactoring

import jetbrains.charisma.refactoring.PluggedRefactoringContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * The custom getter repeats the lookup and cast on every access, and a bean of another type makes
 * the cast throw.
 */
val pluggedRefactoringContainer : PluggedRefactoringContainer get() = ServiceLocator.getBean("pluggedRefactoringContainer") as PluggedRefactoringContainer
