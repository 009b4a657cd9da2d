package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventCategory {
  @NotNull
  String getId();

  /**
   * Gives the renderer that will convert event to stream record
   *
   * @param event event that needs to be rendered to stream
   * @return renderer that produces stream records
   */
  @Nullable
  EventRenderer getRenderer(@NotNull Event event);

  @Nullable
  EventNotificationAdapter createAdapter(@NotNull Event event);

  /**
   * Never null. ProxyEventAdapter is one wrapper that reports a given category.
   */
  @NotNull
  Event createProxyEvent(@NotNull Event event);

  @NotNull
  String getName();

  /**
   * Decides whether an event belongs to this category.
   */
  @NotNull
  boolean match(@NotNull Event event);

  @Nullable
  Object wrapTarget(@NotNull Entity target);

  @Nullable
  Object wrapLink(@NotNull Entity link);

  @Nullable
  Object createActivity(@NotNull Event event);

  @Nullable
  IField getField(@NotNull Event event);
}
