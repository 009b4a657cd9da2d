package jetbrains.jetpass.api.authority.auth;

import jetbrains.jetpass.api.IdItem;

/**
 * Services a user approved to access on the user's behalf.
 */
public interface ApprovedScope extends IdItem {
}
