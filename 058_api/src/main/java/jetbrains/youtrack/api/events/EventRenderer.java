package jetbrains.youtrack.api.events;

/**
 * Turns an event of a category into the record the activity stream shows
 * (EventCategory.getRenderer).
 */
public interface EventRenderer {
}
