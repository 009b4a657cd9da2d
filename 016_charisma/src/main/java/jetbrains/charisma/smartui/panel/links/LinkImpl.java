/*
 * A Link between two issues through a link prototype entity, carrying the role names IssuesView
 * chose and an association name used as the id prefix. Removal is delegated to the prototype's
 * persistent class. Equality and hashing use the endpoints, the prototype and the direction flag,
 * and ignore the role names and the association name.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.Link;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LinkImpl extends Link {
  private final Entity prototype;
  private final String outwardRole;
  private final String inwardRole;
  /**
   * Used only as the prefix of getId.
   */
  private final String ass;

  public LinkImpl(Entity linkPrototype, Entity from, Entity to, boolean isOutward, String _outwardRole, String _inwardRole, String _ass) {
    super(from, to, isOutward);
    prototype = linkPrototype;
    outwardRole = _outwardRole;
    inwardRole = _inwardRole;
    ass = _ass;
  }

  /**
   * Passes the link source, the link target and the prototype entity to the IssueLinkPrototype
   * persistent class, which removes the link.
   */
  @Override
  public void unlink() {
    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).unlink(getLinkSource(), getLinkTarget(), prototype);
  }

  @Override
  public String getId() {
    // Example: with ass "depends" and endpoints converted to "p1" and "p2", the id is
    // "depends__p1_p2".
    return ass + "__" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(getFrom()) + "_" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(getTo());
  }

  @Override
  public String getLinkTypeName() {
    // Read from the prototype entity on every call, not stored at construction.
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  @Override
  public String getLinkOutwardRole() {
    return outwardRole;
  }

  @Override
  public String getLinkInwardRole() {
    return inwardRole;
  }

  public Entity getPrototype() {
    return prototype;
  }

  /**
   * Two instances that differ only in role names or association name compare equal.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof LinkImpl)) {
      return false;
    }
    LinkImpl that = (LinkImpl) object;
    return nullSafeEqualsFrom(getFrom(), that.getFrom()) && nullSafeEqualsTo(getTo(), that.getTo()) && nullSafeEqualsPrototype(prototype, that.prototype) && getOutward() == that.getOutward();
  }

  @Override
  public int hashCode() {
    // XOR of the same four fields that equals compares, so equal instances get equal hash codes.
    return getFrom().hashCode() ^ getTo().hashCode() ^ prototype.hashCode() ^ Boolean.valueOf(getOutward()).hashCode();
  }

  /**
   * True when both are null or a.equals(b); the two helpers below apply the same rule to the
   * target and the prototype.
   */
  private static boolean nullSafeEqualsFrom(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean nullSafeEqualsTo(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean nullSafeEqualsPrototype(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
