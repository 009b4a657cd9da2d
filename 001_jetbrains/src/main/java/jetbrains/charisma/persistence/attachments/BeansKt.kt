/*
 * Fetches two beans from ServiceLocator by name on every property read and casts them to their
 * types.
 */
package jetbrains.charisma.persistence.attachments

import jetbrains.charisma.persistent.UserUIActionsContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator

val userUIActionsContainer: UserUIActionsContainer
    get() = ServiceLocator.getBean("userUIActionsContainer") as UserUIActionsContainer

val imageSupport: ImageSupportImpl
    get() = ServiceLocator.getBean("imageSupport") as ImageSupportImpl
