package jetbrains.youtrack.api.events;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.NotNull;

/**
 * A group of events that share one author and one issue, spanning a first and a last timestamp.
 */
public interface EventMerge {
  @NotNull
  String getId();

  @NotNull
  Entity getAuthor();

  @NotNull
  Entity getIssue();

  @NotNull
  long getLastTimestamp();

  @NotNull
  long getFirstTimestamp();

  @NotNull
  Event getFirstEvent();

  @NotNull
  Event getLastEvent();

  /**
   * @return unmodifiable list of all underlying events including invisible ones
   */
  @NotNull
  List<Event> getProxyEvents();

  /**
   * @return unmodifiable non-null list of events filtered during activities rendering
   */
  @NotNull
  Iterable<Event> getVisibleEvents();

  /**
   * @param predicate a filter function
   * @return unmodifiable non-null list of events filtered by the provided filter
   */
  @NotNull
  Iterable<Event> getVisibleEvents(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> predicate);

  /**
   * @return true if there is at least one visible event
   */
  @NotNull
  boolean isVisible();

  /**
   * @param pred a filter function
   * @return true if there is at least one event filtered by the provided filter
   */
  @NotNull
  boolean isVisible(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> pred);

  /**
   * @return unmodifiable non-null list of all underlying events including invisible ones
   */
  @NotNull
  Iterable<? extends Event> getUnsafeEvents();
}
