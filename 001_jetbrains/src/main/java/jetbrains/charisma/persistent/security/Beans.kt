/*
 * Exposes the visibilityOptionsProviderFactory bean, looked up by name from ServiceLocator on
 * every read and cast to VisibilityOptionsProviderFactoryImpl.
 */
package jetbrains.charisma.persistent.security

import jetbrains.springframework.configuration.runtime.ServiceLocator

val visibilityOptionsProviderFactory get() =
    ServiceLocator.getBean("visibilityOptionsProviderFactory") as VisibilityOptionsProviderFactoryImpl
