/*
 * Persistent class logic for SimpleProjectCustomField entities. run registers the instance under
 * the entity type, and the static constructor builds entities through it. Strings are turned into
 * values by the prototype's type, except that the field's nullValueText maps to null. Fields of
 * this kind report no default values.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class SimpleProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  /**
   * Entity type name used both to register this instance and to look it up in the static
   * constructor.
   */
  private static String __ENTITY_TYPE__ = "SimpleProjectCustomField";

  public SimpleProjectCustomFieldImpl() {
  }

  public void run() {
    // Registers this object with DnqUtils as the persistent class instance for
    // SimpleProjectCustomField entities.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    Entity entity = super._constructor(project, prototype, _entityType_);
    return entity;
  }

  @Override
  public Object createValueFromString(String str, Entity projectCustomField) {
    // For example, with nullValueText "No value" the input "No value" returns null without
    // parsing; areEqual also makes a null input match a null text.
    if (areEqual(str, PrimitiveAssociationSemantics.get(projectCustomField, "nullValueText", String.class, null))) {
      return null;
    } return ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(projectCustomField, "prototype")).createValueFromString(str);
  }

  @Override
  public boolean canCreateValueFromString(String str, Entity projectCustomField) {
    // True only when parsing yields non-null, so input equal to nullValueText gives false.
    return (createValueFromString(str, projectCustomField) != null);
  }

  @Nullable
  public Object createValueFromStringSafe(String str, Entity projectCustomField) {
    // Fetches the instance DnqUtils returns for this entity under SimpleProjectCustomField and
    // calls its createValueFromString with the same arguments.
    return ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "SimpleProjectCustomField")).createValueFromString(str, projectCustomField);
  }

  public boolean isSimple(Entity field) {
    return true;
  }

  public Object getDefaultValue(Entity projectCustomField) {
    return null;
  }

  @Override
  public Iterable<Object> getDefaultValues(Entity projectCustomField) {
    // Returns an empty sequence rather than null, so callers can iterate without a check.
    return Sequence.fromIterable(Collections.emptyList());
  }

  public static Entity constructor(Entity project, Entity prototype) {
    // Looks up the registered instance by type name, passing a null entity, then builds the entity
    // through it.
    return ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

  private static boolean areEqual(Object o1, Object o2) {
    // Null-safe equality: two nulls are equal, and a null first argument with a non-null second is
    // not.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
