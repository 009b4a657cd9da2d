/*
 * Persistent-class logic for custom field prototype entities. Static constructor and findById
 * calls go to the instance that run() registered under the entity type name, which then sets the
 * entity's properties. The field type is stored only as a type name and resolved through the
 * customTypesManager bean on every use. Rendering and value lookups delegate to that resolved
 * type. Privacy is stored as a pair of read and write permission names.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
public class AbstractCustomFieldPrototypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractCustomFieldPrototype";

  @Override
  public void run() {
    // The static constructors look this instance up by the same type name, so they depend on run()
    // having executed first.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, CustomFieldType type, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    // Only the type's name is stored. getType turns it back into a type through the same manager
    // bean.
    PrimitiveAssociationSemantics.set(entity, "typeName", ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypeName(type), String.class);
    // New prototypes start public, with the ordinary issue read and update permissions.
    setPrivate(false, entity);
    return entity;
  }

  protected Entity _constructor(Entity copy, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Copies id, name, type name and both permission names, so the copy has the same id as the
    // source. Other properties, such as localizedName, are not copied.
    PrimitiveAssociationSemantics.set(entity, "id", (Comparable) PrimitiveAssociationSemantics.get(copy, "id", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(entity, "name", (Comparable) PrimitiveAssociationSemantics.get(copy, "name", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(entity, "typeName", (Comparable) PrimitiveAssociationSemantics.get(copy, "typeName", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(entity, "readPermissionName", (Comparable) PrimitiveAssociationSemantics.get(copy, "readPermissionName", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(entity, "writePermissionName", (Comparable) PrimitiveAssociationSemantics.get(copy, "writePermissionName", String.class, null), String.class);
    return entity;
  }

  @NotNull
  public CustomFieldType getType(Entity entity) {
    // Resolved afresh on every call from the stored typeName.
    return ((CustomFieldTypeManager)ServiceLocator.getBean("customTypesManager")).getType((String)PrimitiveAssociationSemantics.get(entity, "typeName", String.class, null));
  }

  public void setPrivate(boolean isPrivate, Entity entity) {
    if (isPrivate) {
      // Private and public prototypes differ only in these two permission-name properties.
      PrimitiveAssociationSemantics.set(entity, "readPermissionName", Permission.PRIVATE_READ_ISSUE.name(), String.class);
      PrimitiveAssociationSemantics.set(entity, "writePermissionName", Permission.PRIVATE_UPDATE_ISSUE.name(), String.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "readPermissionName", Permission.READ_ISSUE.name(), String.class);
      PrimitiveAssociationSemantics.set(entity, "writePermissionName", Permission.UPDATE_ISSUE.name(), String.class);
    }
  }

  public FieldValueRenderer getValueRenderer(String nullValueText, Entity entity) {
    // A null nullValueText becomes an empty string here, unlike getSingleValueRenderer, which
    // passes null through unchanged.
    return getType(entity).getValueRenderer(nullValueText == null ? "" : nullValueText);
  }

  public FieldValueRenderer getSingleValueRenderer(String nullValueText, Entity entity) {
    return getType(entity).getSingleValueRenderer(nullValueText);
  }

  public Object getValue(Entity issue, Entity entity) {
    return getType(entity).getValue(issue, entity);
  }

  public Iterable<Object> getValues(Entity issue, Entity entity) {
    return getType(entity).getValues(issue, entity);
  }

  public String getId(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "id", String.class, null);
  }

  public String getNamePresentation(Entity entity) {
    // A non-empty localizedName wins. For example, name "Priority" with localizedName "" presents
    // as "Priority".
    String _localizedName = (String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null);
    if (_localizedName != null && _localizedName.length() > 0) {
      return _localizedName;
    }
    return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  public boolean canBeLocalized(Entity entity) {
    // Uses the same non-empty test as getNamePresentation, so this is true exactly when the
    // localized name is the one shown.
    return isNotEmpty((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null));
  }

  protected static Entity constructor(String name, CustomFieldType type) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, type, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity copy) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(copy, __ENTITY_TYPE__);
  }

  public static Entity findById(String id) {
    // Returns the first prototype with this id. A copy made by the copy constructor shares its
    // source's id.
    return QueryOperations.getFirst(QueryOperations.query(null, "AbstractCustomFieldPrototype", new PropertyEqual("id", id)));
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

}
