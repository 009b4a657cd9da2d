/*
 * Persistent behaviour for "IssueLink" entities, each joining a source and a target entity under a
 * link type. run registers this object with DnqUtils under the type name, and the static
 * constructor looks that object up and delegates to _constructor, so run must have executed first.
 * _constructor sets the three to-one associations and adds the link to the endpoints'
 * "issueLinks2" collections depending on draftOwner. detach reverses that membership and flags the
 * link as historical.
 */
package jetbrains.youtrack.core.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueLink";
  
  
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  
  /**
   * A null linkType raises NullPointerException, but only after the base constructor has already
   * created the entity; source and target get no such check.
   */
  protected Entity _constructor(final Entity linkType, final Entity source, final Entity target, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    if (EntityOperations.equals(linkType, null)) {
      throw new NullPointerException();
    }
    DirectedAssociationSemantics.setToOne(entity, "linkType", linkType);
    DirectedAssociationSemantics.setToOne(entity, "source", source);
    DirectedAssociationSemantics.setToOne(entity, "target", target);
    // Each endpoint's collection depends on the other endpoint's draftOwner: if target has a
    // draftOwner and source has none, only target's issueLinks2 receives the link.
    if (EntityOperations.equals(AssociationSemantics.getToOne(target, "draftOwner"), null)) {
      DirectedAssociationSemantics.createToMany(source, "issueLinks2", entity);
    }
    if (EntityOperations.equals(AssociationSemantics.getToOne(source, "draftOwner"), null)) {
      DirectedAssociationSemantics.createToMany(target, "issueLinks2", entity);
    }
    return entity;
  }
  public void destructor(final Entity entity) {
    super.destructor(entity);
  }
  /**
   * Removes the link from both endpoints' collections regardless of draftOwner, then sets
   * historical to true; the link entity itself is not deleted here.
   */
  public void detach(final Entity entity) {
    DirectedAssociationSemantics.removeToMany(AssociationSemantics.getToOne(entity, "source"), "issueLinks2", entity);
    DirectedAssociationSemantics.removeToMany(AssociationSemantics.getToOne(entity, "target"), "issueLinks2", entity);
    PrimitiveAssociationSemantics.set(entity, "historical", true, Boolean.class);
  }
  
  /**
   * Works only after run has registered the instance for "IssueLink".
   */
  public static Entity constructor(final Entity linkType, final Entity source, final Entity target) throws NullPointerException {
    return ((IssueLinkImpl)DnqUtils.getPersistentClassInstance(((Entity)null), __ENTITY_TYPE__))._constructor(linkType, source, target, __ENTITY_TYPE__);
  }
}
