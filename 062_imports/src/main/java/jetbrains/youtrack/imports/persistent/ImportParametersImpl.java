/*
 * Keeps an import's parameters as string properties of a single entity, each read and written
 * through the instance that run registers for the entity type. getMap gathers them all by walking
 * the entity's property names, and constructor makes a new parameters entity through the
 * registered instance.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The parameters of an import ("ImportParameters"): each parameter is a string property of the
 * entity, named by the parameter.
 */
public class ImportParametersImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ImportParameters";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public String get(String key, Entity entity) {
    // A parameter that was never set reads as the null default.
    return (String) PrimitiveAssociationSemantics.get(entity, key, String.class, null);
  }

  public boolean contains(String key, Entity entity) {
    // Since get defaults to null, an absent key gives false.
    return get(key, entity) != null;
  }

  public void remove(String key, Entity entity) {
    entity.deleteProperty(key);
  }

  public void put(String key, String value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, key, value, String.class);
  }

  /**
   * A copy of all the parameters.
   */
  public Map<String, String> getMap(Entity entity) {
    // A new map each call, so changing it leaves the entity alone; an entity with no properties
    // gives an empty map.
    Map<String, String> result = new HashMap<String, String>();
    for (String name : entity.getPropertyNames()) {
      result.put(name, get(name, entity));
    }
    return result;
  }

  public static Entity constructor() {
    // ImportImpl._constructor calls this once for every new import.
    return ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
