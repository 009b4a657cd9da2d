package jetbrains.jetpass.api.settings;

/**
 * A key (for example an address) blocked by the login throttling.
 */
public interface BlockedKey {
}
