package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.springframework.beans.factory.FactoryBean;

/**
 * A bean that is the one entity of a type the application keeps, such as "originsSettings" (the
 * AllowedOriginsSettings entity): the entity of that type in the store or, on the first start, a
 * new one, made by the static constructor() of the type's persistent class when it has one, else
 * as a plain entity of the type, with the initial values given (settings a new entity must have). Looked up in a session of its own; the callers then read and
 * change it in their sessions.
 */
public class SingletonEntityFactoryBean implements FactoryBean<Entity> {
  private String entityType;
  private Class<?> persistentClass;
  private Map<String, String> initialValues = Collections.emptyMap();

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  public void setPersistentClass(Class<?> persistentClass) {
    this.persistentClass = persistentClass;
  }

  public void setInitialValues(Map<String, String> initialValues) {
    this.initialValues = initialValues;
  }

  public Entity getObject() {
    // A session of its own: the first lookup may come from a request whose session must not write.
    final Entity[] result = new Entity[1];
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        result[0] = QueryOperations.getFirst(QueryOperations.queryGetAll(entityType));
        if (result[0] == null) {
          result[0] = create();
          for (Map.Entry<String, String> value : initialValues.entrySet()) {
            PrimitiveAssociationSemantics.set(result[0], value.getKey(), value.getValue(), String.class);
          }
        }
      }
    });
    return result[0];
  }

  private Entity create() {
    if (persistentClass == null) {
      return DnqUtils.getCurrentTransientSession().newEntity(entityType);
    }
    try {
      return (Entity) persistentClass.getMethod("constructor").invoke(null);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException("Cannot create the " + entityType, e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the " + entityType, e);
    }
  }

  public Class<?> getObjectType() {
    return Entity.class;
  }

  public boolean isSingleton() {
    return true;
  }
}
