package jetbrains.youtrack.api.ring;

/**
 * State of the exchange with the user service, for maintenance pages (bean "ringTelemetry").
 */
public interface RingTelemetry {
  /**
   * The number of user service events received and not yet processed.
   */
  int getPendingRingEventsCount();
}
