package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What an issue association stands for: the link type whose links it holds, whether the issue is
 * their source (outward), the name of the association on the other end, and the role the links
 * play seen from the issue ("depends on", "is required for", ...).
 */
public class Link_Direction {
  private final EntityId prototypeId;
  private final boolean outward;
  private final String oppositeAssociationName;
  private final String role;

  public Link_Direction(Entity linkPrototype, boolean outward, String oppositeAssociationName, String role) {
    this.prototypeId = linkPrototype.getId();
    this.outward = outward;
    this.oppositeAssociationName = oppositeAssociationName;
    this.role = role;
  }

  /**
   * The link type, read in the current transaction.
   */
  public Entity linkPrototype() {
    return DnqUtils.getCurrentTransientSession().getEntity(prototypeId);
  }

  public EntityId linkPrototypeId() {
    return prototypeId;
  }

  public boolean outward() {
    return outward;
  }

  public String getOppositeAssociationName() {
    return oppositeAssociationName;
  }

  public String getRole() {
    return role;
  }
}
