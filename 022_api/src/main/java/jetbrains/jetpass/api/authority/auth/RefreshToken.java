package jetbrains.jetpass.api.authority.auth;

import jetbrains.jetpass.api.IdItem;

/**
 * A refresh token issued to a user.
 */
public interface RefreshToken extends IdItem {
}
