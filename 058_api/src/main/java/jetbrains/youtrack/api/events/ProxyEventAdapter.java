/*
 * Wraps another Event and forwards each getter to it. Three answers are its own: the category
 * comes from the constructor, the parent is the wrapped event, and visibility is always true.
 * Equality and hashing use only the wrapped event, so two adapters around equal events are equal
 * even when their categories differ.
 */
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyEventAdapter implements Event {
  private EventCategory category;
  /**
   * Must be non-null, because every forwarding getter and also equals and hashCode dereference it.
   */
  protected Event event;

  public ProxyEventAdapter(Event event, @NotNull EventCategory category) {
    this.event = event;
    this.category = category;
  }

  @NotNull
  public EventCategory getCategory() {
    return category;
  }

  public boolean isPropertyChange() {
    return this.event.isPropertyChange();
  }

  public Long getId() {
    return this.event.getId();
  }

  public String getMemberName() {
    return this.event.getMemberName();
  }

  public Entity getTarget() {
    return this.event.getTarget();
  }

  public Long getTimestamp() {
    return this.event.getTimestamp();
  }

  public Entity getType() {
    return this.event.getType();
  }

  public Entity getAuthor() {
    return this.event.getAuthor();
  }

  public byte getMarker() {
    return this.event.getMarker();
  }

  public Entity getPrimaryEntity() {
    return this.event.getPrimaryEntity();
  }

  @Nullable
  public Entity getSecondaryEntity() {
    return this.event.getSecondaryEntity();
  }

  public Entity getIssue() {
    return this.event.getIssue();
  }

  public Comparable getOldPropertyValue() {
    return this.event.getOldPropertyValue();
  }

  public Comparable getNewPropertyValue() {
    return this.event.getNewPropertyValue();
  }

  public Iterable<Entity> getRemovedLinks() {
    return this.event.getRemovedLinks();
  }

  public Iterable<Entity> getAddedLinks() {
    return this.event.getAddedLinks();
  }

  public Entity getProject() {
    return this.event.getProject();
  }

  @Nullable
  public Event getParent() {
    // The parent is the wrapped event itself, so callers can step back from the proxy to the event
    // it stands for.
    return this.event;
  }

  public boolean isVisible() {
    // Always visible, whatever the wrapped event reports.
    return true;
  }

  public boolean equals(Object object) {
    if (object == null) {
      return false;
    }
    if (this == object) {
      return true;
    }
    // instanceof also accepts subclasses, so a subclass adapter can equal a plain one around the
    // same event.
    if (!(object instanceof ProxyEventAdapter)) {
      return false;
    }
    // Category is ignored here; only the wrapped events are compared.
    return this.event.equals(((ProxyEventAdapter) object).event);
  }

  /**
   * Uses the wrapped event's hash, matching equals.
   */
  public int hashCode() {
    return this.event.hashCode();
  }
}
