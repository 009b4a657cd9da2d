/*
 * Base custom-field type whose values are User entities drawn from users bundles. It ties
 * prototypes to `UserProjectCustomField` project fields and to `UserCustomFieldDefaults` defaults.
 * It filters issues by a link named after the prototype's id, orders values by login ignoring
 * case, and wraps values as `UserRef` beans. String conversion in either direction yields null,
 * and `selectValues` is left to subclasses.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class UserFieldType<V> extends CustomFieldType<Entity, V> {
  /**
   * Removes the Issue association whose name is the prototype's id, the same id `filter` queries
   * by.
   */
  @Override
  public void unregisterAssocation(final Entity prototype) {
    ((ModelMetaData)ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }
  public boolean isBundleType() {
    return true;
  }
  protected Entity createProjectCustomField(final Entity project, final Entity prototype) {
    return UserProjectCustomFieldImpl.constructor(project, prototype);
  }
  public abstract Iterable<Entity> selectValues(Iterable<Entity> issues, Entity project);
  /**
   * Returns the issues whose link named by the prototype id points at `value`.
   */
  public Iterable<Entity> filter(final Iterable<Entity> issues, final Entity prototype, final Entity value) {
    String id = ((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    return QueryOperations.query(issues, "Issue", new LinkEqual(id, value));
  }
  @Override
  public V createValueFromString(final String value) {
    return null;
  }
  /**
   * Both arguments are cast to User, and a missing login is taken as "<no user>". Example: "alice"
   * vs "Bob" compares "alice" with "bob" ignoring case → negative.
   */
  public int compare(Object val1, Object val2) {
    String login1 = (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(val1, "User"), "login", String.class, "<no user>");
    String login2 = (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(val2, "User"), "login", String.class, "<no user>");
    return login1.compareToIgnoreCase(login2);
  }
  @Override
  public String createStringFromValue(V value) {
    return null;
  }
  @Override
  public String getValueType() {
    return "User";
  }
  /**
   * Acts only if the key "defaultBundle" is present; an absent key leaves the defaults untouched.
   * A non-empty name links the named bundle, while null or "" removes the bundle and the default
   * users.
   */
  public void setDefaults(final Entity prototype, Map<String, String> defaultsMap) {
    final Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "UserCustomFieldDefaults");
    if (MapSequence.fromMap(defaultsMap).containsKey("defaultBundle")) {
      String bundleName = MapSequence.fromMap(defaultsMap).get("defaultBundle");
      if (bundleName != null && bundleName.length() > 0) {
        // When several bundles share the name, the first one returned by the query is used.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "UsersBundle", new PropertyEqual("name", MapSequence.fromMap(defaultsMap).get("defaultBundle"))));
        if (EntityOperations.equals(bundle, null)) {
          // The removed-prototype branch builds the exception without attaching the entity; the
          // message is the same in both branches.
          throw ((EntityOperations.isRemoved(prototype) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]", (TransientEntity)prototype))));
        }
        DirectedAssociationSemantics.setToOne(defaults, "bundle", bundle);
      } else {
        // Default users are cleared along with the bundle. Otherwise the before-flush check in
        // `UserCustomFieldDefaultsImpl` would reject defaults that have no bundle.
        DirectedAssociationSemantics.setToOne(defaults, "bundle", null);
        new _FunctionTypes._return_P0_E0<Comparable<?>>() {
          public Comparable<?> invoke() {
            DirectedAssociationSemantics.clearToMany(defaults, "defaultValues");
            return PrimitiveAssociationSemantics.set(defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
          }
        }.invoke();
      }
    }
  }
  @Override
  public Entity createEmptyDefaults() {
    return UserCustomFieldDefaultsImpl.constructor();
  }
  public String getProjectFieldType() {
    return "UserProjectCustomField";
  }
  /**
   * The returned creator casts each value to User and wraps it in a `UserRef`.
   */
  public _FunctionTypes._return_P1_E0<? extends Object, ? super Object> getBeanCreator() {
    return new _FunctionTypes._return_P1_E0<UserRef, Object>() {
      public UserRef invoke(Object e) {
        return new UserRef(DnqUtils.cast(e, "User"));
      }
    };
  }
}
