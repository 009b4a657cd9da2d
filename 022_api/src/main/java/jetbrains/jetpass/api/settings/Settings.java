package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.IdItem;

/**
 * A settings singleton of the service, addressed by its id.
 */
public interface Settings extends IdItem {
}
