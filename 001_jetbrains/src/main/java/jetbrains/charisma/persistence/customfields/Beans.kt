/*
 * Top-level read-only properties that look up shared services by bean name through ServiceLocator
 * each time they are read, then cast the result to the expected type. Code that gets no injection
 * reaches these services through them. Nothing is cached here, and a bean of the wrong type fails
 * with ClassCastException when the property is read.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.charisma.plugins.CustomFieldTypeManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

val customFieldTypesManager: CustomFieldTypeManager get() {
    // The explicit type argument is kept even though the cast below already fixes the type, and
    // the suppression silences the IDE hint about it.
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<CustomFieldTypeManager>("customTypesManager") as CustomFieldTypeManager
}

val bundlesResourceFactory: BundlesResourceFactory get() {
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<BundlesResourceFactory>("bundlesResourceFactory") as BundlesResourceFactory
}

/**
 * Unlike its neighbours, this getter uses the untyped getBean and relies only on the cast.
 */
val bundleTypeAwareCollection: TypesAwareCollection get() {
    return ServiceLocator.getBean("typesAwareCollection") as TypesAwareCollection
}

val userActionJobContainer: UserActionJobContainer get() {
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<UserActionJobContainer>("userActionJobContainer") as UserActionJobContainer
}

val userActionJobProcessor: BeanContainerAwareSingleThreadDelegatingJobProcessor get() {
    @Suppress("RemoveExplicitTypeArguments")
    return ServiceLocator.getBean<BeanContainerAwareSingleThreadDelegatingJobProcessor>("userActionJobProcessor")
        as BeanContainerAwareSingleThreadDelegatingJobProcessor
}

val customFieldConvertersProvider: CustomFieldConvertersProvider get() {
    return ServiceLocator.getBean("customFieldConverters") as CustomFieldConvertersProvider
}

val customFieldUsagesProvider: CustomFieldUsagesProvider get() {
    return ServiceLocator.getBean("customFieldUsagesProvider") as CustomFieldUsagesProvider
}
