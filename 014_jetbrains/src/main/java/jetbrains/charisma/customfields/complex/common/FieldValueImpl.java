/*
 * Holds the persistent behaviour for "FieldValue" entities, which carry only a name; run registers
 * this object under that type name for the static constructors. To find a value for an issue, it
 * takes the issue's project and asks the custom field's prototype for that project's custom field.
 * It keeps the result only if it is a BundleProjectCustomField, then looks up the element with
 * this value's name in that field's bundle. getCustomField and getProjects only ever throw here.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldValueImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "FieldValue";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Throws NullPointerException for null and UnsupportedOperationException otherwise;
   * getBundleProjectCustomField depends on a working override.
   */
  public Entity getCustomField(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  protected Iterable<Entity> getProjects(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * getCustomField is called through the instance looked up for this entity rather than through
   * this object. The result is null when the project has no such field or the field is not a
   * BundleProjectCustomField.
   */
  protected Entity getBundleProjectCustomField(Entity project, Entity entity) {
    Entity result = ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(((FieldValueImpl) DnqUtils.getPersistentClassInstance(entity, "FieldValue")).getCustomField(entity), "CustomFieldPrototype")).getProjectCustomField(project, ((FieldValueImpl) DnqUtils.getPersistentClassInstance(entity, "FieldValue")).getCustomField(entity));
    if (!EntityOperations.equals(result, null) && DnqUtils._instanceOf(result, "BundleProjectCustomField")) {
      return DnqUtils.cast(result, "BundleProjectCustomField");
    }
    return null;
  }

  /**
   * Null when the issue's project has no bundle-backed field. Otherwise the bundle element whose
   * name equals this value's name comes from FieldBundleImpl.findElementByName.
   */
  public Entity getValueForIssue(Entity issue, Entity entity) {
    Entity projectCustomField = ((FieldValueImpl) DnqUtils.getPersistentClassInstance(entity, "FieldValue")).getBundleProjectCustomField(AssociationSemantics.getToOne(issue, "project"), entity);
    if (!EntityOperations.equals(projectCustomField, null)) {
      return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "bundle"), "FieldBundle")).findElementByName((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), AssociationSemantics.getToOne(projectCustomField, "bundle"));
    }
    return null;
  }

  /**
   * Creates a FieldValue with only its name set.
   */
  public static Entity constructor(String name) {
    return ((FieldValueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((FieldValueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

}
