/*
 * Stand-in for the hub's security in the tracker (see RingConfigStandIn): the hub's permission
 * cache is never built, so isInitComplete() stays false and SecurityDelegate answers from the
 * tracker's own security ("youtrackSecurityInternal"); Security calls made on this bean go there too.
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingSecurity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security

class RingSecurityStandIn : RingSecurity, Security by ServiceLocator.getBean("youtrackSecurityInternal") as Security {

  override fun isInitComplete() = false

  override fun initCache() = throw UnsupportedOperationException("No hub to read permissions from")

  override fun calculatePermissionCache() = throw UnsupportedOperationException("No hub to read permissions from")

  override fun getProjects(userRingId: String, permission: Permission, applyUserGroups: Boolean): List<Entity> =
      throw UnsupportedOperationException("No hub users in this build")
}
