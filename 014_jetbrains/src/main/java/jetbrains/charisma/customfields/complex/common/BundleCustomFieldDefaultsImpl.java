/*
 * Stores the defaults of a bundle-typed custom field: an optional link to a bundle and an ordered
 * list of default values. The static constructors fetch the shared instance that run() registered
 * and build the entity through it. setDefaultValues, smartUpdateBundle and clone refill the
 * "defaultValues" list, and each stamps every element with an order index taken from a per-entity
 * counter that steps by 256. The flush trigger drops a link to a removed bundle and rejects
 * defaults that the bundle does not hold. apply copies the bundle, or a newly created one, and the
 * ordered defaults onto a project field.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleCustomFieldDefaultsImpl extends CustomFieldDefaultsImpl {
  /**
   * Entity type name used both to register this instance in run() and to look it up again in the
   * static constructors.
   */
  private static String __ENTITY_TYPE__ = "BundleCustomFieldDefaults";

  /**
   * Key under which setDefaults and getDefaults in BundleCustomFieldType pass the bundle name in
   * the defaults map.
   */
  public static final String BUNDLE_PARAM_NAME = "defaultBundle";
  public static final String DEFAULT_VALUE_NAME = "emptyValue";

  public void run() {
    // Registers this object as the handler for the entity type, so constructor() can find it
    // later; the static constructors rely on this having run first.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Builds the base entity through the superclass, then links the given bundle to it; clone and
   * the one-argument constructor() arrive here.
   */
  protected Entity _constructor(Entity bundle, String entityType) {
    final Entity result = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(result, "bundle", bundle);
    return result;
  }

  protected Entity _constructor(String entityType) {
    final Entity result = super._constructor(entityType);
    return result;
  }

  /**
   * Runs the superclass trigger first, then checks that the defaults still fit the linked bundle
   * before the transaction is flushed.
   */
  public void executeBeforeFlushTrigger(Entity _this) {
    super.executeBeforeFlushTrigger(_this);
    // A bundle that has been deleted is unlinked here, so the check below treats the defaults as
    // having no bundle.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null)) && EntityOperations.isRemoved(AssociationSemantics.getToOne(_this, "bundle"))) {
      DirectedAssociationSemantics.setToOne(_this, "bundle", null);
    }
    // Fails when there is at least one default and either no bundle is linked or the bundle's
    // children do not contain the ordered defaults. For example, defaults A and B against children
    // A and C fail, and the message names B.
    if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(_this, "defaultValues"))) && ((EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null) || !(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(_this, "bundle"), "children")).containsSequence(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(_this, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))))))) {
      // Localized separator used to join the names of the default values that are missing from the
      // bundle.
      String delimiter = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.delimiter_comma_1", new Object[]{});
      // For an entity being removed, the exception is built without the entity; otherwise the
      // entity is attached as a TransientEntity. Both branches list the names of the defaults that
      // are left after excluding the bundle's children.
      throw (EntityOperations.isRemoved(_this) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_values_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(_this, "defaultValues"), AssociationSemantics.getToMany(AssociationSemantics.getToOne(_this, "bundle"), "children"))).select(new ISelector<Entity, String>() {
          public String select(Entity s) {
            return PrimitiveAssociationSemantics.get(s, "name", String.class, null);
          }
        }), delimiter)})))
      :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_values_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "bundle"), "name", String.class, null), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(_this, "defaultValues"), AssociationSemantics.getToMany(AssociationSemantics.getToOne(_this, "bundle"), "children"))).select(new ISelector<Entity, String>() {
          public String select(Entity s) {
            return PrimitiveAssociationSemantics.get(s, "name", String.class, null);
          }
        }), delimiter)}), (TransientEntity)_this)));
    }
  }

  /**
   * True when at least one default value is stored; the ordering in the query does not change the
   * result.
   */
  public boolean hasNonNullDefault(Entity _this) {
    return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(_this, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))));
  }

  /**
   * After the superclass apply, gives the project field a bundle and copies the ordered defaults
   * into it through BundleProjectCustomFieldImpl.setDefaultValues.
   */
  public void apply(Entity customField, Entity _this) {
    super.apply(customField, _this);
    Entity bpcf = DnqUtils.cast(customField, "BundleProjectCustomField");
    // With no bundle in the defaults, the prototype's BundleCustomFieldType creates a new bundle
    // under a generated unique name. Otherwise the project field shares the defaults' own bundle.
    if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null)) {
      final String newBundleName = generateBundleName(customField, _this);
      DirectedAssociationSemantics.setToOne(bpcf, "bundle", ((BundleCustomFieldType)((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype"))).createBundle(newBundleName));
    } else {
      DirectedAssociationSemantics.setToOne(bpcf, "bundle", AssociationSemantics.getToOne(_this, "bundle"));
    }

    ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bpcf, "BundleProjectCustomField")).setDefaultValues(QueryOperations.query(AssociationSemantics.getToMany(_this, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)), bpcf);
  }

  public String generateBundleName(Entity customField, Entity _this) {
    // apply calls this only when the bundle link is null, so in that path the helper receives a
    // null bundle.
    return UniqueBundleNameUtil.generateUniqueBundleName(customField, AssociationSemantics.getToOne(_this, "bundle"));
  }

  public void setDefaultValues(Iterable<Entity> values, final Entity _this) {
    // Reads the input into a list before the clear below, so that a lazy input built over this
    // entity's own defaults is not emptied by that clear.
    values = Sequence.fromIterable(values).toListSequence();
    {
      // Empties the list and resets the order counter to 0, so the first value added next gets
      // index 256.
      DirectedAssociationSemantics.clearToMany(_this, "defaultValues");
      PrimitiveAssociationSemantics.set(_this, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
    }
    // each added value takes the next order index, stepping the counter by 256
    Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        {
          final Entity addend = it;
          DirectedAssociationSemantics.createToMany(_this, "defaultValues", addend);
          // Stores the counter value that set returns on the element. With three values the
          // elements get 256, 512 and 768, and the counter ends at 768.
          PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(_this, "_int_association_order_BundleCustomFieldDefaults_defaultValues", (((Integer) PrimitiveAssociationSemantics.get(_this, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
        }
      }
    });
  }

  /**
   * Creates a new defaults entity on the same bundle and attaches it as the prototype's aggregated
   * "defaults". It then appends the source's defaults in their stored order, using the same
   * 256-step counter as setDefaultValues.
   */
  public Entity clone(Entity prototype, final Entity bundleCustomFieldDefaults) {
    final Entity result = constructor(AssociationSemantics.getToOne(bundleCustomFieldDefaults, "bundle"));
    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", result);
    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(bundleCustomFieldDefaults, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        {
          final Entity addend = it;
          DirectedAssociationSemantics.createToMany(result, "defaultValues", addend);
          PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(result, "_int_association_order_BundleCustomFieldDefaults_defaultValues", (((Integer) PrimitiveAssociationSemantics.get(result, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
        }
      }
    });
    // canHaveNullValue is copied with true as the fallback when the source has no value;
    // nullValueText is copied as it stands.
    PrimitiveAssociationSemantics.set(result, "canHaveNullValue", (Comparable) (PrimitiveAssociationSemantics.get(bundleCustomFieldDefaults, "canHaveNullValue", Boolean.class, true)), Boolean.class);
    PrimitiveAssociationSemantics.set(result, "nullValueText", (Comparable) (PrimitiveAssociationSemantics.get(bundleCustomFieldDefaults, "nullValueText", String.class, null)), String.class);
    return result;
  }

  /**
   * Moves the defaults to another bundle by matching value names. For example, old defaults "High"
   * and "Low" against a new bundle that only has "High" leave one default, "High", at order 256.
   */
  public void smartUpdateBundle(Entity bundle, final Entity _this) {
    // Takes a snapshot of the current defaults in order before the list is cleared, because the
    // matching below reads their names.
    final List<Entity> oldDefaultsValues = Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(_this, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))).toListSequence();
    {
      DirectedAssociationSemantics.clearToMany(_this, "defaultValues");
      PrimitiveAssociationSemantics.set(_this, "_int_association_order_BundleCustomFieldDefaults_defaultValues", 0, Integer.class);
    }
    DirectedAssociationSemantics.setToOne(_this, "bundle", bundle);

    // When the new bundle is null, the defaults stay empty.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "bundle"), null))) {
      for (final Entity value : ListSequence.fromList(oldDefaultsValues)) {
        // Takes the first child of the new bundle with the same name; old values that have no
        // match are dropped.
        final Entity valueWithSameName = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", PrimitiveAssociationSemantics.get(value, "name", String.class, null))));
        if (!(EntityOperations.equals(valueWithSameName, null))) {
          {
            final Entity addend = valueWithSameName;
            DirectedAssociationSemantics.createToMany(_this, "defaultValues", addend);
            PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(_this, "_int_association_order_BundleCustomFieldDefaults_defaultValues", (((Integer) PrimitiveAssociationSemantics.get(_this, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
          }
        }
      }
    }
  }

  public Entity getOldBundle(Entity _this) {
    // Returns the value the "bundle" link had before the changes of the current transaction, as
    // the transient entity records it.
    return AssociationSemantics.<Entity>getOldValue((TransientEntity)_this, "bundle");
  }

  public static Entity constructor(Entity bundle) {
    // Gets the instance registered by run() and builds a defaults entity linked to the given
    // bundle.
    BundleCustomFieldDefaultsImpl $this = ((BundleCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__));
    return $this._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    // Same as above, but the entity is built without a bundle link; createEmptyDefaults uses this.
    BundleCustomFieldDefaultsImpl $this = ((BundleCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__));
    return $this._constructor(__ENTITY_TYPE__);
  }
}
