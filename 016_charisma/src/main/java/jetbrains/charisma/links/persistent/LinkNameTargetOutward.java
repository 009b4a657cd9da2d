package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * A link of an issue as the association holds it: the association (link) name, the issue
 * at the other end, whether the issue is the source, and the link type.
 */
public class LinkNameTargetOutward {
  private final String linkName;
  private final Entity target;
  private final boolean outward;
  private final Entity prototype;

  public LinkNameTargetOutward(String linkName, Entity target, boolean outward, Entity prototype) {
    this.linkName = linkName;
    this.target = target;
    this.outward = outward;
    this.prototype = prototype;
  }

  public String linkName() {
    return linkName;
  }

  public Entity target() {
    return target;
  }

  public boolean outward() {
    return outward;
  }

  public Entity prototype() {
    return prototype;
  }
}
