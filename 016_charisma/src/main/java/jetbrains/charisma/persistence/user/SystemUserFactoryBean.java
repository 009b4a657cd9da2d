package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.springframework.beans.factory.FactoryBean;

/**
 * A bean that is one system user the application keeps, such as "deletedUser" (entity type
 * DeletedUser): the user of that type with the given full name in the store or, on the first start,
 * a new one made by the type's persistent class (a SystemUserImpl: random system login and password,
 * the full name). Looked up in a session of its own, as SingletonEntityFactoryBean does.
 */
public class SystemUserFactoryBean implements FactoryBean<Entity> {
  private String entityType = "SystemUser";
  private String fullName;

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public Entity getObject() {
    final Entity[] result = new Entity[1];
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        result[0] = QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual("fullName", fullName)));
        if (result[0] == null) {
          result[0] = ((SystemUserImpl) DnqUtils.getPersistentClassInstance(null, entityType))._constructor(fullName, entityType);
        }
      }
    });
    return result[0];
  }

  public Class<?> getObjectType() {
    return Entity.class;
  }

  public boolean isSingleton() {
    return true;
  }
}
