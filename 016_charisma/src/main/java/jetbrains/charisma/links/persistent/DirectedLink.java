package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * A link type seen from one side: its outward role, its inward role, or (for undirected types)
 * both. Two directed links are equal when type and direction are; the role is only the name
 * shown for it.
 */
public class DirectedLink {
  private final Entity prototype;
  private final LinkDirection direction;
  private final String role;

  public DirectedLink(Entity prototype, LinkDirection direction) {
    this(prototype, direction, roleOf(prototype, direction));
  }

  /**
   * The outward or inward side of the type; an undirected type has one side only (BOTH).
   */
  public DirectedLink(Entity prototype, boolean outward) {
    this(prototype, directionOf(prototype, outward));
  }

  private static LinkDirection directionOf(Entity prototype, boolean outward) {
    if (!Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null))) {
      return LinkDirection.BOTH;
    }
    return outward ? LinkDirection.OUTWARD : LinkDirection.INWARD;
  }

  public DirectedLink(Entity prototype, LinkDirection direction, String role) {
    this.prototype = prototype;
    this.direction = direction;
    this.role = role;
  }

  public Entity getPrototype() {
    return prototype;
  }

  public LinkDirection getDirection() {
    return direction;
  }

  public String getRole() {
    return role;
  }

  public String getCapitalizedRole() {
    return StringUtils.capitalize(role);
  }

  /**
   * The directed link whose role is the given one (ignoring case), or null.
   */
  public static DirectedLink find(String role) {
    if (role == null) {
      return null;
    }
    String wanted = role.trim();
    for (DirectedLink link : Sequence.fromIterable(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllDirectedLinks())) {
      if (wanted.equalsIgnoreCase(link.getRole())) {
        return link;
      }
    }
    return null;
  }

  /**
   * The role shown for the side: the outward name for the source side and for undirected types,
   * the inward name for the target side.
   */
  private static String roleOf(Entity prototype, LinkDirection direction) {
    IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype");
    return impl.getRoleName(direction != LinkDirection.INWARD, prototype);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DirectedLink)) {
      return false;
    }
    DirectedLink that = (DirectedLink) o;
    return direction == that.direction && EntityOperations.equals(prototype, that.prototype);
  }

  @Override
  public int hashCode() {
    return prototype.getId().hashCode() * 31 + direction.hashCode();
  }

  @Override
  public String toString() {
    return role + " (" + direction + ")";
  }
}
