package jetbrains.youtrack.api.notifications;

/**
 * Sets up Jabber services from the notification settings (bean "jabberConfigurator").
 */
public interface JabberConnectionConfigurator {
  /**
   * A new, not yet configured Jabber service.
   */
  YoutrackJabberService create();

  /**
   * Applies the current settings to the service (connecting it in the background when
   * configAsync).
   */
  void configure(YoutrackJabberService jabber, boolean configAsync);

  void disconnect(YoutrackJabberService jabber);
}
