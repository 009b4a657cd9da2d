/*
 * Implements the persistent class for "Build" entities, the ordered elements of a builds bundle.
 * The public static factories look up the instance that run() registered with DnqUtils and
 * delegate to the protected _constructor overloads, so run() must have been called before any
 * factory is used. A full construction links the new entity to its bundle and stores its name,
 * ordinal and a null description. findOrCreate wraps the same values in a QueryingEntityCreator:
 * query() filters existing Build entities only by the requested parameter names, and created()
 * fills in a new entity.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class BuildImpl extends FieldImpl {

  /**
   * Key under which run() registers this instance and under which every static factory looks it up
   * again.
   */
  private static String __ENTITY_TYPE__ = "Build";

  /**
   * Registers this object as the persistent class for "Build"; the static factories cast whatever
   * is registered under that key to BuildImpl.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(int ord, String name, Entity parent_, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Sets the entity's "bundle" link to parent_ and records the entity in the parent's "children"
    // side of the same association.
    UndirectedAssociationSemantics.setManyToOne(parent_, "children", "bundle", entity);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "ordinal", ord, Integer.class);
    // The description always starts out null; the entity creator below uses the same null, so a
    // "description" query only matches builds without one.
    PrimitiveAssociationSemantics.set(entity, "description", null, String.class);
    return entity;
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Hands the bundle to the FieldImpl constructor; unlike the ord/name overload, this one sets no
   * name or ordinal itself.
   */
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  /**
   * Builds a new element under the bundle, cast to BuildsBundle, then copies the source's
   * properties through the registered instance, so any override of copyProperties applies.
   */
  public Entity createCopy(Entity bundle, Entity entity) {
    Entity result = constructor(((Entity) DnqUtils.cast(bundle, "BuildsBundle")));
    ((BuildImpl) DnqUtils.getPersistentClassInstance(result, "Build")).copyProperties(entity, result);
    return result;
  }

  public Object createBean(Entity entity) {
    return new BuildBean(entity);
  }

  public void copyProperties(Entity from, Entity entity) {
    super.copyProperties(from, entity);
    // Copies assembleDate after the inherited properties; a missing value is read as null and
    // written as null.
    PrimitiveAssociationSemantics.set(entity, "assembleDate", ((Long) PrimitiveAssociationSemantics.get(((Entity) DnqUtils.cast(from, "Build")), "assembleDate", null)));
  }

  public static Entity constructor(int ord, String name, Entity parent_) {
    return ((BuildImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ord, name, parent_, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((BuildImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((BuildImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static String getFieldType() {
    return "Build.fieldType";
  }

  /**
   * The parameters are copied into final locals so the anonymous creator can capture them;
   * queriedParams decides which of them act as filters.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final int ord, final String name, final Entity parent_, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final Entity bundle = parent_;
    final String elementName = name;
    final int ordinal = ord;
    final String description = null;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        // Each matching key narrows the parent's result further. For example {"name","bundle"}
        // keeps builds in this bundle with this name, whatever their ordinal or description.
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("bundle")) {
          result = QueryOperations.query(result, BuildImpl.__ENTITY_TYPE__, new LinkEqual("bundle", bundle));
        }
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, BuildImpl.__ENTITY_TYPE__, new PropertyEqual("name", elementName));
        }
        if (queriedParams.contains("ordinal")) {
          result = QueryOperations.query(result, BuildImpl.__ENTITY_TYPE__, new PropertyEqual("ordinal", ordinal));
        }
        if (queriedParams.contains("description")) {
          result = QueryOperations.query(result, BuildImpl.__ENTITY_TYPE__, new PropertyEqual("description", description));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        // The parent creator runs first; after it, all four values are set whatever queriedParams
        // holds, so a new entity always gets the ordinal even when the ordinal was not a filter.
        parent.created(entity);
        UndirectedAssociationSemantics.setManyToOne(bundle, "children", "bundle", entity);
        PrimitiveAssociationSemantics.set(entity, "name", elementName, String.class);
        PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
        PrimitiveAssociationSemantics.set(entity, "description", description, String.class);
      }
    };
  }

  /**
   * Turns the array into a set and runs the creator against the "transientEntityStore" bean from
   * the ServiceLocator.
   */
  public static Entity findOrCreate(int ord, String name, Entity parent_, final String[] queriedParams) {
    return BuildImpl.getEntityCreator(__ENTITY_TYPE__, ord, name, parent_, BasePersistentClassImpl.buildSet(queriedParams)).
        create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

}
