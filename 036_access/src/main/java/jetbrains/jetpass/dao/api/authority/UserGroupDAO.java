package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.NamedReadDAO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and changes the user groups.
 */
public interface UserGroupDAO extends NamedReadDAO<UserGroup> {
  /**
   * The group every user belongs to.
   */
  @NotNull
  UserGroup getRootUserGroup() throws DataAccessException;

  @NotNull
  UserGroup addSubgroup(@NotNull String parentId, @NotNull String childId) throws DataAccessException;

  void removeSubgroup(@NotNull String parentId, @NotNull String childId) throws DataAccessException;

  @NotNull
  User addUser(@NotNull String groupId, @NotNull String userId) throws DataAccessException;

  void removeUser(@NotNull String groupId, @NotNull String userId) throws DataAccessException;

  /**
   * Merges the groups into one: their members and roles go to the result, which gets the name,
   * description, auto-join flag, project and parent given (null keeps the first group's).
   */
  @NotNull
  UserGroup merge(@NotNull Iterable<? extends UserGroup> groups, @Nullable String name, @Nullable String description,
                  @Nullable Boolean autoJoin, @Nullable String projectUUID, @Nullable String parentGroupUUID) throws DataAccessException;
}
