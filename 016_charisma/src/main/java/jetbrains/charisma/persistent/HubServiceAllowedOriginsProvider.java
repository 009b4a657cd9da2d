package jetbrains.charisma.persistent;

import java.util.Set;

/**
 * The origins of the services registered in the hub, which the REST API trusts for cross-origin
 * requests (bean "hubServiceAllowedOriginsProvider").
 */
public interface HubServiceAllowedOriginsProvider {
  /**
   * A new set on every call: callers add the configured origins to it.
   */
  Set<String> getTrustedHubServiceOrigins();
}
