package jetbrains.jetpass.dao.api;

import org.jetbrains.annotations.Nullable;

/**
 * Items of a DAO, which can be narrowed by a search query of the service's query language.
 */
public interface ItemSequence<T> extends Iterable<T> {
  /**
   * The items matching the query; a null or empty query matches all of them.
   */
  ItemSequence<T> query(@Nullable String query);
}
