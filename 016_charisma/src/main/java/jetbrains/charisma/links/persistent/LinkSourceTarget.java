package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * A link as a triple: its type, its source issue and its target issue.
 */
public class LinkSourceTarget {
  private final Entity linkPrototype;
  private final Entity source;
  private final Entity target;

  public LinkSourceTarget(Entity linkPrototype, Entity source, Entity target) {
    this.linkPrototype = linkPrototype;
    this.source = source;
    this.target = target;
  }

  public Entity linkPrototype() {
    return linkPrototype;
  }

  public Entity source() {
    return source;
  }

  public Entity target() {
    return target;
  }
}
