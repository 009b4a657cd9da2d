/*
 * Defines a persistent "SystemUser" entity kind on top of the superuser behaviour. Each instance
 * gets a fresh unique login and a random hashed password, and every display-name variant returns
 * only the stored full name. The static constructors fetch the instance that run registered and
 * build entities through it, so run must have been called first. asSystem creates such a user,
 * makes it the temporary server principal while a delegate runs, then unsets it and deletes the
 * entity.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.security.SecureRandom;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.RandomStringUtils;

public class SystemUserImpl extends SuperUserImpl {
  private static String __ENTITY_TYPE__ = "SystemUser";
  private static final String SYSTEM_USER_NAME_PREFIX = "system_user@";
  private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

  @Override
  public void run() {
    // Registers this instance under the type name that the static constructor methods use to look
    // it up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity e = _constructor("System User", _entityType_);
    return e;
  }

  @Override
  protected Entity _constructor(String fullName, String _entityType_) {
    // The base entity is built first, then login, password and full name are set on it.
    Entity e = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(e, "login", getSystemUserName(), String.class);
    // The plain password is not kept anywhere, so the entity holds only its hash.
    PrimitiveAssociationSemantics.setHashed(e, "password", SystemUserImpl.getSystemUserPassword());
    PrimitiveAssociationSemantics.set(e, "fullName", fullName, String.class);
    return e;
  }

  @Override
  public boolean isSystem(Entity entity) {
    return true;
  }

  @Override
  public String getVisibleName(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
  }

  @Override
  public String getVisibleNameWithLogin(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
  }

  @Override
  public String getVisibleNameWithLoginAndEmail(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
  }

  public static Entity constructor() {
    return ((SystemUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String fullName) {
    return ((SystemUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(fullName, __ENTITY_TYPE__);
  }

  public static Entity find() {
    // Matches any user whose login has the system prefix, including users left by other asSystem
    // calls that are still running.
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyStartsWith("login", SYSTEM_USER_NAME_PREFIX)));
  }

  public static void asSystem(final _FunctionTypes._void_P0_E1<? extends Exception> delegate) throws Exception {
    // a temporary system user acts as principal and is removed afterwards
    Entity tmp = constructor();
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(tmp);
        delegate.invoke();
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } finally {
      // The outer finally deletes the temporary user even when the delegate or unsetting the
      // principal throws.
      EntityOperations.remove(tmp);
    }
  }

  private static String generateUniqueLogin(String prefix) {
    String login = prefix;
    // keeps appending random characters until no user has this login
    do {
      // Each retry appends to the previous login instead of replacing it, so a login is prefix
      // plus 10 characters, then 20 characters after one clash.
      login = login + RandomStringUtils.randomAlphanumeric(10);
    } while (!QueryOperations.isEmpty(QueryOperations.query(null, "User", new PropertyEqual("login", login))));
    return login;
  }

  public static String getSystemUserName() {
    return generateUniqueLogin(SYSTEM_USER_NAME_PREFIX);
  }

  public static String getSystemUserPassword() {
    // The prefix is followed by 10 letters or digits drawn from the shared SecureRandom.
    return SYSTEM_USER_NAME_PREFIX + RandomStringUtils.random(10, 0, 0, true, true, null, PASSWORD_RANDOM);
  }
}
