package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.dao.api.authority.UserGroupDAO;
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache;
import jetbrains.jetpass.dao.api.security.PermissionDAO;
import org.jetbrains.annotations.NotNull;

/**
 * The data of the user service, for the code that uses it (in the service or in another one).
 */
public interface API {
  @NotNull
  UserDAO getUserDAO();

  @NotNull
  UserGroupDAO getUserGroupDAO();

  @NotNull
  ServiceDAO getServiceDAO();

  @NotNull
  RoleDAO getRoleDAO();

  @NotNull
  PermissionDAO getPermissionDAO();

  @NotNull
  SettingsDAO getSettingsDAO();

  @NotNull
  PermissionCache getPermissionCache();
}
