package jetbrains.charisma.persistent.security

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Throws ClassCastException if the registered bean is not VisibilityOptionsProviderFactoryImpl.
 */
fun getVisibilityOptionsProviderFactory() =
    ServiceLocator.getBean("visibilityOptionsProviderFactory") as VisibilityOptionsProviderFactoryImpl
