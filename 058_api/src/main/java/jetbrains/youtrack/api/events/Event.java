package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Event {
  @NotNull
  Long getId();

  /**
   * Helper for Event Renderers.
   * Works together with {@link jetbrains.youtrack.api.events.EventCategory#getName()}
   *
   * @return if this event changes LinkProperty -> name of the link, else name of the property
   */
  @Nullable
  String getMemberName();

  @Nullable
  Comparable getOldPropertyValue();

  @Nullable
  Comparable getNewPropertyValue();

  /**
   * Never null; empty when the event removes or adds no links.
   */
  @NotNull
  Iterable<Entity> getRemovedLinks();

  @NotNull
  Iterable<Entity> getAddedLinks();

  @NotNull
  Entity getTarget();

  @NotNull
  Long getTimestamp();

  @NotNull
  Entity getType();

  @NotNull
  Entity getAuthor();

  @NotNull
  boolean isPropertyChange();

  @NotNull
  byte getMarker();

  @Nullable
  Entity getPrimaryEntity();

  @Nullable
  Entity getSecondaryEntity();

  @NotNull
  Entity getIssue();

  @NotNull
  EventCategory getCategory();

  @NotNull
  boolean isVisible();

  @Nullable
  Entity getProject();

  /**
   * ProxyEventAdapter returns the event it wraps here.
   */
  @Nullable
  Event getParent();
}
