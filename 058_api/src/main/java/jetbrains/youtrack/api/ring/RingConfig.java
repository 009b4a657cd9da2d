/*
 * Hub integration settings: setup, state flags such as enabled, broken and read-only, and service
 * ids.
 */
package jetbrains.youtrack.api.ring;

public interface RingConfig {
  void initHubIntegration();

  boolean isConfigured();

  boolean isEnabled();

  boolean isBroken();

  boolean isReadOnly();

  boolean hasEmbeddedHub();

  String getYouTrackServiceId();

  String getYoutrackMobileServiceId();

  String getYoutrackMobileServiceSecret();
}
