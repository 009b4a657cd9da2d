/*
 * Stand-in for the origins of the services registered in the hub (bean
 * "hubServiceAllowedOriginsProvider"), which is not part of this build (see RingConfigStandIn):
 * without a hub no service is registered, so no origin is trusted for that reason. Each call gives
 * a new empty set, to which the caller adds the configured origins.
 */
package jetbrains.youtrack.ring

import jetbrains.charisma.persistent.HubServiceAllowedOriginsProvider

class HubServiceAllowedOriginsProviderStandIn : HubServiceAllowedOriginsProvider {

  override fun getTrustedHubServiceOrigins(): MutableSet<String> = HashSet()
}
