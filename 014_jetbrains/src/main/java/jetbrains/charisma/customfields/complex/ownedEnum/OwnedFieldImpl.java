/*
 * Persistent-class behaviour for the "OwnedField" entity type. run() registers this object under
 * that type name, and each static constructor overload fetches the registered object and delegates
 * to the matching protected _constructor, so run() must have been called before any factory is
 * used. The four-argument factory also links the new entity to an owner through the "owner" to-one
 * association, and copying carries that link across after the superclass copy. createBean wraps an
 * entity in an OwnedFieldBean.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OwnedFieldImpl extends FieldImpl {

  private static String __ENTITY_TYPE__ = "OwnedField";

  public OwnedFieldImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity bundle, String name, int ordinal, String _entityType_) {
    Entity entity = super._constructor(bundle, name, ordinal, null, _entityType_);
    return entity;
  }

  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Sets the owner link on the entity the superclass has just created. The owner argument is not
   * forwarded to super, which receives null in that position.
   */
  protected Entity _constructor(Entity bundle, String name, int ordinal, Entity owner, String _entityType_) {
    Entity entity = super._constructor(bundle, name, ordinal, null, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "owner", owner);
    return entity;
  }

  /**
   * Creates an empty entity in the bundle cast to "OwnedFieldBundle", then fills it from the
   * source through the instance registered for the new entity. That way the copyProperties
   * resolved for the new entity is the one that runs.
   */
  public Entity createCopy(Entity bundle, Entity entity) {
    Entity result = constructor(DnqUtils.cast(bundle, "OwnedFieldBundle"));
    ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(result, "OwnedField")).copyProperties(entity, result);
    return result;
  }

  public void copyProperties(Entity from, Entity entity) {
    super.copyProperties(from, entity);
    DirectedAssociationSemantics.setToOne(entity, "owner", AssociationSemantics.getToOne(DnqUtils.cast(from, "OwnedField"), "owner"));
  }

  public Object createBean(Entity entity) {
    return new OwnedFieldBean(entity);
  }

  public static Entity constructor(Entity bundle, String name, int ordinal) {
    return ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(Entity bundle, String name, int ordinal, Entity owner) {
    return ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, owner, __ENTITY_TYPE__);
  }

  public static String getFieldType() {
    return "OwnedField.fieldType";
  }
}
