package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.dao.api.NamedReadDAO;

/**
 * Reads the permissions.
 */
public interface PermissionDAO extends NamedReadDAO<Permission> {
}
