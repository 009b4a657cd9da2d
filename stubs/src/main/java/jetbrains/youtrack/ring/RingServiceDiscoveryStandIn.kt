/*
 * Stand-in for the discovery of the services registered in the hub (bean "ringServiceDiscovery"),
 * which is not part of this build (see RingConfigStandIn): without a hub no service is registered,
 * so no service of any type is found.
 */
package jetbrains.youtrack.ring

import jetbrains.jetpass.api.Service
import jetbrains.youtrack.api.ring.RingServiceDiscovery

class RingServiceDiscoveryStandIn : RingServiceDiscovery {

  override fun allByType(serviceTypeId: String): Iterable<Service> = emptyList()

  override fun firstByType(serviceTypeId: String): Service? = null
}
