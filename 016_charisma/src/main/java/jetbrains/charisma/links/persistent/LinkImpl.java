/*
 * Represents a link held under one of a link type's issue associations, keeping the type entity
 * and the association name beside the ends. Unlinking and the role names go through the type's
 * IssueLinkPrototypeImpl persistent class, looked up again on each call.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A link of an issue as stored under a link type's association; role names come from the type.
 */
public class LinkImpl extends Link {
  private final Entity prototype;
  private final String association;

  public LinkImpl(Entity prototype, Entity from, Entity to, boolean isOutward, String association) {
    super(from, to, isOutward);
    this.prototype = prototype;
    this.association = association;
  }

  public Entity getPrototype() {
    return prototype;
  }

  public String getAssociation() {
    return association;
  }

  private IssueLinkPrototypeImpl type() {
    return (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype");
  }

  @Override
  public void unlink() {
    // Source and target are passed rather than from and to. An inward link, where from is the
    // target, is therefore still removed with its ends in source-then-target order.
    type().unlink(getLinkSource(), getLinkTarget(), prototype);
  }

  @Override
  public String getId() {
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    // The id joins the association name with the converted from and to issues, so association "x"
    // with issues converted to "p" and "q" gives "x__p_q". The same link seen from its other issue
    // gets a different id, since that side has the other association and the ends swap.
    return association + "__" + convert.toString(getFrom()) + "_" + convert.toString(getTo());
  }

  @Override
  public String getLinkTypeName() {
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  @Override
  public String getLinkOutwardRole() {
    return type().getRoleName(true, prototype);
  }

  @Override
  public String getLinkInwardRole() {
    return type().getRoleName(false, prototype);
  }
}
