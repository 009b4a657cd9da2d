/*
 * Stand-in for the state of the exchange with the hub (bean "ringTelemetry"), which is not part of
 * this build (see RingConfigStandIn): no hub sends events to the tracker, so none is pending.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.api.ring.RingTelemetry

class RingTelemetryStandIn : RingTelemetry {

  override fun getPendingRingEventsCount(): Int = 0
}
