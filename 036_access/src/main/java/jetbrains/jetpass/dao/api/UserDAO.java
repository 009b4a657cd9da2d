package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.authority.User;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the users of the service.
 */
public interface UserDAO extends ReadDAO<User> {
  /**
   * The guest user.
   */
  @NotNull
  User getGuest() throws DataAccessException;
}
