package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.charisma.plugins.CustomFieldTypeManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

/**
 * Each accessor looks up a bean by its registered name, so renaming a bean definition breaks the
 * lookup here. The cast throws at the call if the bean is missing or has another type.
 */
fun getCustomFieldTypesManager(): CustomFieldTypeManager {
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<CustomFieldTypeManager>("customTypesManager") as CustomFieldTypeManager
}

fun getBundlesResourceFactory(): BundlesResourceFactory {
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<BundlesResourceFactory>("bundlesResourceFactory") as BundlesResourceFactory
}

/**
 * Unlike most accessors here, this lookup passes no type argument and relies only on the cast.
 */
fun getBundleTypeAwareCollection(): TypesAwareCollection {
    return ServiceLocator.getBean("typesAwareCollection") as TypesAwareCollection
}

fun getUserActionJobContainer(): UserActionJobContainer {
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<UserActionJobContainer>("userActionJobContainer") as UserActionJobContainer
}

fun getUserActionJobProcessor(): BeanContainerAwareSingleThreadDelegatingJobProcessor {
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<BeanContainerAwareSingleThreadDelegatingJobProcessor>("userActionJobProcessor")
        as BeanContainerAwareSingleThreadDelegatingJobProcessor
}

fun getCustomFieldConvertersProvider(): CustomFieldConvertersProvider {
    return ServiceLocator.getBean("customFieldConverters") as CustomFieldConvertersProvider
}

fun getCustomFieldUsagesProvider(): CustomFieldUsagesProvider {
    return ServiceLocator.getBean("customFieldUsagesProvider") as CustomFieldUsagesProvider
}
