package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * One link of an issue, seen from that issue (from) to the issue at the other end (to). When the
 * link is outward, from is its source; otherwise from is its target.
 */
public abstract class Link {
  private final Entity from;
  private final Entity to;
  private final boolean outward;

  public Link(Entity from, Entity to, boolean isOutward) {
    this.from = from;
    this.to = to;
    this.outward = isOutward;
  }

  public Entity getFrom() {
    return from;
  }

  public Entity getTo() {
    return to;
  }

  public boolean getOutward() {
    return outward;
  }

  public boolean isOutward() {
    return outward;
  }

  public Entity getLinkSource() {
    return outward ? from : to;
  }

  public Entity getLinkTarget() {
    return outward ? to : from;
  }

  /**
   * The role the other issue plays for this one: the outward name when this issue is the source.
   */
  public String getRole() {
    return outward ? getLinkOutwardRole() : getLinkInwardRole();
  }

  public abstract void unlink();

  public abstract String getId();

  public abstract String getLinkTypeName();

  public abstract String getLinkOutwardRole();

  public abstract String getLinkInwardRole();
}
