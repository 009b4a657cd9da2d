package jetbrains.jetpass.dao.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads items that have names.
 */
public interface NamedReadDAO<T> extends ReadDAO<T> {
  /**
   * The first item with the name, or null if there is none.
   */
  @Nullable
  T getFirstByName(@NotNull String name) throws DataAccessException;
}
