package jetbrains.youtrack.api.events;

/**
 * Presents an event of a category in notifications (EventCategory.createAdapter).
 */
public interface EventNotificationAdapter {
}
