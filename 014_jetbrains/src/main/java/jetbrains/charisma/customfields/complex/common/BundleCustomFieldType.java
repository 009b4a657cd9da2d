/*
 * Base class for custom field types whose values are entities taken from a bundle, with
 * selectValues left to subclasses. The bundle is chosen through the field's
 * BundleCustomFieldDefaults entity: setDefaults resolves a bundle by name from a map, and
 * getDefaults returns that name under the same key. The class also creates
 * BundleProjectCustomField instances, compares values with FieldBundleImpl.CMP and filters issues
 * by a value link. getBundleCustomFields scans every prototype for types of this kind.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BundleCustomFieldType<V> extends CustomFieldType<Entity, V> implements BundleTypeProvider {

  public V createValueFromString(String s) {
    // Always returns null, whatever the input string.
    return null;
  }

  /**
   * When the map has no BUNDLE_PARAM_NAME key, the defaults stay as they are.
   */
  public void setDefaults(Entity customField, Map<String, String> defaults) {
    Entity bundleCFDefaults = DnqUtils.cast(AssociationSemantics.getToOne(customField, "defaults"), "BundleCustomFieldDefaults");

    if (MapSequence.fromMap(defaults).containsKey(BundleCustomFieldDefaultsImpl.BUNDLE_PARAM_NAME)) {
      final String bundleName = MapSequence.fromMap(defaults).get(BundleCustomFieldDefaultsImpl.BUNDLE_PARAM_NAME);
      if (bundleName != null && bundleName.length() > 0) {
        // Looks up FieldBundle entities by exact name and takes the first match.
        Entity bundle = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "FieldBundle", new PropertyEqual("name", MapSequence.fromMap(defaults).get(BundleCustomFieldDefaultsImpl.BUNDLE_PARAM_NAME))));
        if (EntityOperations.equals(bundle, null)) {
          // No bundle with that name: a validation exception is thrown, with the field attached
          // unless the field is being removed.
          throw (EntityOperations.isRemoved(customField) ?
            new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]"))
          :
            new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]", (TransientEntity)customField))
            );
        }
        DirectedAssociationSemantics.setToOne(bundleCFDefaults, "bundle", bundle);
      } else {
        // A null or empty name unlinks the bundle and also clears the default values, resetting
        // their order counter to 0.
        DirectedAssociationSemantics.setToOne(bundleCFDefaults, "bundle", null);
        {
          DirectedAssociationSemantics.clearToMany(bundleCFDefaults, "defaultValues");
          PrimitiveAssociationSemantics.set(bundleCFDefaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
        }
      }
    }
  }

  public Entity createEmptyDefaults() {
    return BundleCustomFieldDefaultsImpl.constructor();
  }

  /**
   * Casts each value to Field and delegates to FieldImpl.createBean.
   */
  public _FunctionTypes._return_P1_E0<? extends Object, ? super Object> getBeanCreator() {
    return new _FunctionTypes._return_P1_E0<Object, Object>() {
      public Object invoke(Object value) {
        return ((FieldImpl)DnqUtils.getPersistentClassInstance((DnqUtils.cast(value, "Field")), "Field")).createBean((DnqUtils.cast(value, "Field")));
      }
    };
  }

  public Map<String, String> getDefaults(Entity customField) {
    Entity bundleCFDefaults = DnqUtils.cast(AssociationSemantics.getToOne(customField, "defaults"), "BundleCustomFieldDefaults");


    // Insertion-ordered map with a single entry: the name of the linked bundle under
    // BUNDLE_PARAM_NAME.
    Map<String, String> res = MapSequence.fromMap((new LinkedHashMap<String, String>(16, (float) 0.75, false)));
    MapSequence.fromMap(res).put(BundleCustomFieldDefaultsImpl.BUNDLE_PARAM_NAME, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bundleCFDefaults, "bundle"), "name", String.class, null));
    return res;
  }

  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return BundleProjectCustomFieldImpl.constructor(project, prototype);
  }

  public int compare(Object o1, Object o2) {
    // Casts both arguments to Field and orders them with FieldBundleImpl.CMP.
    return FieldBundleImpl.CMP.compare((DnqUtils.cast(o1, "Field")), (DnqUtils.cast(o2, "Field")));
  }

  public abstract Iterable<Entity> selectValues(Iterable<Entity> issues, Entity cf);

  public Iterable<Entity> filterIssuesByValue(Iterable<Entity> rootIssues, Entity prototype, Entity value) {
    // Keeps the issues whose link, named by the prototype's id, equals the given value.
    return QueryOperations.<Entity>query(rootIssues, "Issue", new LinkEqual(((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), value));
  }

  public String getProjectFieldType() {
    return "BundleProjectCustomField";
  }

  public boolean isBundleType() {
    return true;
  }

  public static Iterable<Entity> getBundleCustomFields() {
    // Goes through all CustomFieldPrototype entities and keeps those whose resolved type is a
    // BundleCustomFieldType.
    return Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("CustomFieldPrototype")).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof BundleCustomFieldType;
      }
    });
  }
}
