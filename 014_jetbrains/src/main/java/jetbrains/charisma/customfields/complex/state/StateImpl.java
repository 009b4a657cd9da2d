/*
 * Persistent-class behaviour for the "State" entity type, built on LocalizableFieldImpl. run()
 * registers this object under "State", and each static constructor overload fetches that
 * registered object and delegates to the matching protected _constructor, so registration must
 * happen first. Copying adds the isResolved flag after the superclass copy, and createBean exposes
 * a state as a StateBean.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StateImpl extends LocalizableFieldImpl {

  private static String __ENTITY_TYPE__ = "State";

  public StateImpl() {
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
   * Creates an empty state in the bundle cast to "StatesBundle" using the bundle-only factory. It
   * then copies the source's properties into it through the instance registered for the new
   * entity.
   */
  public Entity createCopy(Entity bundle, Entity entity) {
    Entity state = constructor(DnqUtils.cast(bundle, "StatesBundle"));
    ((StateImpl) DnqUtils.getPersistentClassInstance(state, "State")).copyProperties(entity, state);
    return state;
  }

  public void copyProperties(Entity from, Entity entity) {
    super.copyProperties(from, entity);
    // isResolved is read from the source cast to "State" and written as a Boolean, after the
    // superclass copy above.
    PrimitiveAssociationSemantics.set(entity, "isResolved", (Comparable) PrimitiveAssociationSemantics.get(DnqUtils.cast(from, "State"), "isResolved", Boolean.class, null), Boolean.class);
  }

  public Object createBean(Entity entity) {
    return new StateBean(entity);
  }

  public static Entity constructor(Entity bundle, String name, int ordinal) {
    return ((StateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((StateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((StateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String getFieldType() {
    return "State.fieldType";
  }
}
