/*
 * Getters that fetch the key storage entity, trust storage and key container from ServiceLocator
 * on every access, and convert the trust storage entity to its XdTrustStorage wrapper.
 */
package jetbrains.charisma.ssl.keystore

import jetbrains.exodus.database.TransientEntity
import jetbrains.mps.webr.htmlComponent.runtime.KeyContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.ssl.XdTrustStorage
import kotlinx.dnq.toXd

val keyStorage: TransientEntity get() = ServiceLocator.getBean("keyStorage") as TransientEntity
val trustStorage: XdTrustStorage get() = (ServiceLocator.getBean("trustStorage") as TransientEntity).toXd()
val keyContainer: KeyContainer get() = ServiceLocator.getBean("keyContainer") as KeyContainer
