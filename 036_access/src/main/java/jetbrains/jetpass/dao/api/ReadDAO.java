package jetbrains.jetpass.dao.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the items of one kind by their ids.
 */
public interface ReadDAO<T> {
  /**
   * The item with the id, or null if there is none (or it is not visible).
   */
  @Nullable
  T get(@NotNull String id) throws DataAccessException;

  /**
   * All items visible to the current principal.
   */
  @NotNull
  ItemSequence<T> getAllItems() throws DataAccessException;
}
