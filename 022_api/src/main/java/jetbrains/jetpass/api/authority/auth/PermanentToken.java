package jetbrains.jetpass.api.authority.auth;

import jetbrains.jetpass.api.IdItem;

/**
 * A permanent token issued to a user.
 */
public interface PermanentToken extends IdItem {
}
