package jetbrains.jetpass.dao.api.permissionCache;

import org.jetbrains.annotations.NotNull;

/**
 * Answers questions about the rights of users, groups, services and project teams.
 */
public interface PermissionCache {
  @NotNull
  PermissionQuery user(@NotNull String userId);

  /**
   * A question about a user; [transitive] also counts the rights the user has through its groups.
   */
  @NotNull
  PermissionQuery user(@NotNull String userId, boolean transitive);

  @NotNull
  PermissionQuery group(@NotNull String groupId);

  /**
   * A question about a group; [transitive] also counts the rights it has through its parent groups.
   */
  @NotNull
  PermissionQuery group(@NotNull String groupId, boolean transitive);

  @NotNull
  PermissionQuery service(@NotNull String serviceId);

  @NotNull
  PermissionQuery team(@NotNull String teamId);
}
