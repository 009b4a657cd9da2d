/*
 * Looks up the shared usages provider in the service locator by its bean name.
 */
@file:JvmName("BundleElementUsagesProviderKt")

package jetbrains.charisma.customfields.complex.common

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getBundleElementUsagesProvider(): BundleElementUsagesProvider {
    return ServiceLocator.getBean("bundleElementUsagesProvider") as BundleElementUsagesProvider
}
