package jetbrains.charisma.persistence.user

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * The bean is found by name, and the cast fails if that bean has another type.
 */
fun getUserPermissionsCacheInvalidateListener() = ServiceLocator.getBean("userPermissionsCacheInvalidateListener") as UserPermissionsCacheInvalidationListener
