/*
 * Persistent behaviour for user-field defaults entities, which hold a bundle reference and an
 * ordered list of default User entities. `run` registers this object as the handler for the entity
 * type, and the static `constructor` methods fetch that registered object and delegate to
 * `_constructor`. Before each flush, a deleted bundle is unlinked, then every default user is
 * checked against the bundle's users; a mismatch throws a localized validation error. `apply`
 * copies the bundle and defaults onto a project field. `clone`, `setDefaultValues` and
 * `smartUpdateBundle` rebuild the ordered list with an order counter stepped by 256 per element.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserCustomFieldDefaultsImpl extends CustomFieldDefaultsImpl {
  /**
   * Entity type name, used both as the registration key in `run` and as the type of every entity
   * the constructors create.
   */
  private static String __ENTITY_TYPE__ = "UserCustomFieldDefaults";
  
  
  /**
   * Must run before either static `constructor`, because they look up the instance registered here
   * by type name.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  /**
   * Creates the base entity and links the given bundle to it; `clone` calls this with the source
   * defaults' bundle.
   */
  protected Entity _constructor(Entity bundle, String entityType) {
    Entity entity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    return entity;
  }
  @Override
  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    return entity;
  }
  @Override
  public void executeBeforeFlushTrigger(final Entity projectField) {
    super.executeBeforeFlushTrigger(projectField);
    // Unlinking a bundle deleted in the same transaction makes the next check see no bundle. Any
    // default users left then fail validation instead of pointing at a removed entity.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(projectField, "bundle"), null)) {
      if (EntityOperations.isRemoved(AssociationSemantics.getToOne(projectField, "bundle"))) {
        DirectedAssociationSemantics.setToOne(projectField, "bundle", null);
      }
    }
    if (!QueryOperations.isEmpty(AssociationSemantics.getToMany(projectField, "defaultValues"))) {
      // Throws when defaults exist but there is no bundle, or the bundle's users do not contain
      // every default. Example: bundle users {alice, bob}, defaults {alice, carol} → `exclude`
      // leaves carol, and the message lists "carol".
      if (EntityOperations.equals(AssociationSemantics.getToOne(projectField, "bundle"), null) || !Sequence.fromIterable(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(projectField, "bundle"))).containsSequence(Sequence.fromIterable(AssociationSemantics.getToMany(projectField, "defaultValues")))) {
        // The two branches build the same message; only the non-removed case attaches the entity
        // to the exception. Logins of offending users are joined with ", ", and a missing login
        // shows as "<no user>".
        throw ((EntityOperations.isRemoved(projectField) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_users_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "bundle"), "name", String.class, null), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(projectField, "defaultValues"), ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(projectField, "bundle")))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), ", ")}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_users_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "bundle"), "name", String.class, null), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(projectField, "defaultValues"), ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(projectField, "bundle")))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), ", ")}), (TransientEntity)projectField))));
      }
    }
  }
  /**
   * Only emptiness matters here, so the sort order of the query has no effect on the result.
   */
  public boolean hasNonNullDefault(final Entity fieldDefaults) {
    return !QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(fieldDefaults, "defaultValues"),
      "User",
      new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)
    ));
  }
  @Override
  public Entity getOldBundle(final Entity projectField) {
    // Returns the bundle value recorded before the current transaction changed it, read from the
    // transient entity.
    return AssociationSemantics.getOldValue(((TransientEntity)projectField), "bundle");
  }
  @Override
  public void apply(final Entity projectCf, Entity fieldDefaults) {
    super.apply(projectCf, fieldDefaults);
    Entity upcf = DnqUtils.cast(projectCf, "UserProjectCustomField");
    // Both branches leave the project field with a bundle: either a newly created one under a
    // uniquely generated name, or the defaults' own bundle, which is then shared.
    if (EntityOperations.equals(AssociationSemantics.getToOne(fieldDefaults, "bundle"), null)) {
      String newBundleName = generateBundleName(projectCf, fieldDefaults);
      DirectedAssociationSemantics.setToOne(upcf, "bundle", UsersBundleImpl.constructor(newBundleName));
    } else {
      DirectedAssociationSemantics.setToOne(upcf, "bundle", AssociationSemantics.getToOne(fieldDefaults, "bundle"));
    }
    ((UserProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(upcf, "UserProjectCustomField")).setDefaultValues(QueryOperations.query(AssociationSemantics.getToMany(fieldDefaults, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), upcf);
  }
  public String generateBundleName(final Entity projectCf, final Entity fieldDefaults) {
    // When called from `apply`, the bundle passed here is null, since that is the only case in
    // which `apply` generates a name.
    return UniqueBundleNameUtil.generateUniqueBundleName(projectCf, AssociationSemantics.getToOne(fieldDefaults, "bundle"));
  }
  /**
   * Replaces the whole default list; the order of `values` becomes the stored order.
   */
  public void setDefaultValues(Iterable<Entity> values, final Entity fd) {
    // Clears the list and resets the order counter to 0, so the first re-added element gets order
    // 256 instead of continuing from an old value.
    new _FunctionTypes._return_P0_E0<Comparable<?>>() {
      public Comparable<?> invoke() {
        DirectedAssociationSemantics.clearToMany(fd, "defaultValues");
        return PrimitiveAssociationSemantics.set(fd, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
      }
    }.invoke();
    Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity e) {
        new _FunctionTypes._return_P0_E0<Comparable<?>>() {
          public Comparable<?> invoke() {
            DirectedAssociationSemantics.createToMany(fd, "defaultValues", e);
            // The inner `set` raises the counter by 256 and returns the new value, which becomes
            // the element's order. For three values the orders are 256, 512, 768, and sorting by
            // this property restores insertion order.
            return PrimitiveAssociationSemantics.set(e, "_int_element_order_UserCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(fd, "_int_association_order_UserCustomFieldDefaults_defaultValues", ((Integer)PrimitiveAssociationSemantics.get(fd, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }
  public void smartUpdateBundle(Entity newBundle, final Entity upcfd) {
    // The old defaults are copied into a list first, because clearing the association below would
    // empty a live query.
    List<Entity> oldDefaultValues = Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(upcfd, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).toListSequence();
    new _FunctionTypes._return_P0_E0<Comparable<?>>() {
      public Comparable<?> invoke() {
        DirectedAssociationSemantics.clearToMany(upcfd, "defaultValues");
        return PrimitiveAssociationSemantics.set(upcfd, "_int_association_order_UserCustomFieldDefaults_defaultValues", 0, Integer.class);
      }
    }.invoke();
    // The new bundle may be null; the defaults then stay empty.
    DirectedAssociationSemantics.setToOne(upcfd, "bundle", newBundle);
    if (!EntityOperations.equals(AssociationSemantics.getToOne(upcfd, "bundle"), null)) {
      // Keeps only old defaults that belong to the new bundle. Example: old defaults {a, b, c},
      // new bundle users {b, c, d} → b and c are re-added with fresh order values 256 and 512.
      Sequence.fromIterable(QueryOperations.intersect(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(newBundle, "UsersBundle")).getUsers(newBundle), oldDefaultValues)).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity e) {
          new _FunctionTypes._return_P0_E0<Comparable<?>>() {
            public Comparable<?> invoke() {
              DirectedAssociationSemantics.createToMany(upcfd, "defaultValues", e);
              return PrimitiveAssociationSemantics.set(e, "_int_element_order_UserCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(upcfd, "_int_association_order_UserCustomFieldDefaults_defaultValues", ((Integer)PrimitiveAssociationSemantics.get(upcfd, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
            }
          }.invoke();
        }
      });
    }
  }
  @Override
  public Entity clone(Entity prototype, final Entity fieldDefaults) {
    // The clone shares the source's bundle and links the same User entities, in stored order, as
    // its defaults.
    final Entity defaults = constructor(AssociationSemantics.getToOne(fieldDefaults, "bundle"));
    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(fieldDefaults, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity e) {
        new _FunctionTypes._return_P0_E0<Comparable<?>>() {
          public Comparable<?> invoke() {
            DirectedAssociationSemantics.createToMany(defaults, "defaultValues", e);
            return PrimitiveAssociationSemantics.set(e, "_int_element_order_UserCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", ((Integer)PrimitiveAssociationSemantics.get(defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", (Comparable)PrimitiveAssociationSemantics.get(fieldDefaults, "nullValueText", String.class, null), String.class);
    // A missing `canHaveNullValue` on the source is read as true.
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", (Comparable)PrimitiveAssociationSemantics.get(fieldDefaults, "canHaveNullValue", Boolean.class, true), Boolean.class);
    // One-to-one aggregation links both directions, `prototype.defaults` and `defaults.prototype`,
    // so the clone becomes owned by `prototype`.
    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", defaults);
    return defaults;
  }
  /**
   * Fails unless `run` has already registered the instance for this type.
   */
  public static Entity constructor(Entity bundle) {
    return ((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }
  public static Entity constructor() {
    return ((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
