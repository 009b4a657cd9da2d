package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.NamedItem;

/**
 * A principal that can be granted roles: a user, a user group, a project team or a service.
 */
public interface AuthorityHolder extends NamedItem {
}
