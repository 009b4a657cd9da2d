/*
 * Supplies creation and copying logic for EnumField entities on top of LocalizableFieldImpl. run
 * registers this instance under the type name EnumField. Each static constructor looks up the
 * instance registered for that name and calls a protected _constructor overload, which forwards to
 * the superclass, so the registration in run has to happen before any static constructor is used.
 * createCopy and createBean let a field be duplicated into another bundle or turned into an
 * EnumFieldBean.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumFieldImpl extends LocalizableFieldImpl {

  private static String __ENTITY_TYPE__ = "EnumField";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final int ordinal, final String value, final Entity parent, final String _entityType_) {
    // Passes a null description to the five-argument form, which reorders the arguments to parent,
    // value, ordinal, description for the superclass.
    Entity entity = _constructor(ordinal, value, null, parent, _entityType_);
    return entity;
  }

  protected Entity _constructor(final Entity bundle, final String _entityType_) {
    Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  protected Entity _constructor(final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  protected Entity _constructor(final int ordinal, final String value, final String description, final Entity parent, final String _entityType_) {
    Entity entity = super._constructor(parent, value, ordinal, description, _entityType_);
    return entity;
  }

  public Entity createCopy(final Entity bundle, final Entity entity) {
    // The copy starts as an empty field in the target bundle; copyProperties then copies the
    // properties from the source entity onto it.
    Entity field = constructor(DnqUtils.cast(bundle, "EnumFieldsBundle"));
    ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(field, "LocalizableField")).copyProperties(entity, field);
    return field;
  }

  public Object createBean(final Entity entity) {
    return new EnumFieldBean(entity);
  }

  public static Entity constructor(final int ordinal, final String value, final Entity parent) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ordinal, value, parent, __ENTITY_TYPE__);
  }

  protected static Entity constructor(final Entity bundle) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(final int ordinal, final String value, final String description, final Entity parent) {
    return ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ordinal, value, description, parent, __ENTITY_TYPE__);
  }

  public static String getFieldType() {
    return "EnumField.fieldType";
  }
}
