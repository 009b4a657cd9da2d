/*
 * Fetches the userPermissionsCacheInvalidateListener bean from ServiceLocator on each read and
 * casts it.
 */
package jetbrains.charisma.persistence.user

import jetbrains.springframework.configuration.runtime.ServiceLocator

val userPermissionsCacheInvalidateListener get() = ServiceLocator.getBean("userPermissionsCacheInvalidateListener") as UserPermissionsCacheInvalidationListener
