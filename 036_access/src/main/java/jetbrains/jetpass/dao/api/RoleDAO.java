package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.security.Role;

/**
 * Reads the roles.
 */
public interface RoleDAO extends NamedReadDAO<Role> {
}
