/*
 * Holds the persistent-class behaviour for "LocalizableField" entities, a kind of bundle element
 * that adds an optional localizedName on top of what FieldImpl manages. The static constructor
 * methods fetch the instance that run registers under the same type name and forward to the
 * protected _constructor overloads. The flush trigger is where the rules live: localizedName is
 * trimmed and checked for bad characters, and within one bundle no element may share its name or
 * localizedName with another element's localizedName. getPresentation, canBeLocalized and
 * copyProperties all read the same localizedName property.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalizableFieldImpl extends FieldImpl {
  /**
   * Type key used both to register this instance in run and as the entity type passed to every
   * _constructor call.
   */
  private static String __ENTITY_TYPE__ = "LocalizableField";
  protected static Log log = LogFactory.getLog(LocalizableFieldImpl.class);

  /**
   * Registers this object under "LocalizableField" so that the static constructor methods, which
   * look the instance up by that key, can reach the protected _constructor overloads.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The three _constructor overloads only forward to FieldImpl and set no LocalizableField
   * property, so localizedName is left to later calls.
   */
  protected Entity _constructor(final Entity bundle, final String name, final int ordinal, final String description, final String _entityType_) {
    final Entity entity = super._constructor(bundle, name, ordinal, description, _entityType_);
    return entity;
  }

  protected Entity _constructor(final Entity bundle, final String _entityType_) {
    final Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  protected Entity _constructor(final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * The parent trigger runs first, then two independent checks: one when localizedName changed and
   * one when name changed. Either check throws ConstraintsValidationException, which stops the
   * flush.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.hasChanges(((TransientEntity)entity), "localizedName")) {
      // The trimmed value is written back before the emptiness test, so a localizedName of "   "
      // becomes "" and skips every check below.
      PrimitiveAssociationSemantics.set(entity, "localizedName", trim((String)PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)), String.class);
      if (LocalizableFieldImpl.isNotEmpty((String)PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null))) {
        // The localized label of the property is looked up once and handed to both Constraints
        // checks.
        String name = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Localized_Name", new Object[0]);
        // assert property does not contain illegal symbols
        Constraints.assertNoBadChars(entity, "localizedName", name, "</>");
        // assert property does not match to illegal symbols set
        Constraints.assertNameIsOk(entity, "localizedName", name, new String[]{".."});
        // Gathers the bundle's elements, keeps those whose name or localizedName equals this
        // localizedName, and removes this entity itself from the result. Because of that
        // exclusion, an element may use its own name as its localizedName. Example: with A (name
        // "Open") and B in one bundle, setting B's localizedName to " Open " trims to "Open",
        // matches A's name, and throws. The check is skipped entirely when the entity has no
        // bundle.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null) && !(QueryOperations.isEmpty(QueryOperations.exclude(Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).getElements(AssociationSemantics.getToOne(entity, "bundle"))).where(new IWhereFilter<Entity>() {
          public boolean accept(final Entity it) {
            // Other elements are cast to LocalizableField to read their localizedName. This
            // entity's localizedName is non-empty at this point, so an element with a null name or
            // localizedName never matches.
            return LocalizableFieldImpl.valuesEqual(PrimitiveAssociationSemantics.get(it, "name", String.class, null), PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)) || LocalizableFieldImpl.valuesEqualAlt(PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "LocalizableField"), "localizedName", String.class, null), PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null));
          }
        }), QueryOperations.singleton(((Entity)entity)))))) {
          if (LocalizableFieldImpl.log.isErrorEnabled()) {
            LocalizableFieldImpl.log.error("Found duplication in names for LocalizableField " + entity.getId().toString() + " value: " + (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + " localized: " + (String)PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null));
          }
          // A removed entity gets a user exception without the entity attached; a live one gets
          // its TransientEntity attached.
          throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Localized_name_should_be_empty_or_unique", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Localized_name_should_be_empty_or_unique", new Object[0]), ((TransientEntity)entity)));
        }
      }
    }
    // Runs even when the first check passed. It compares this entity's new name with the
    // localizedName of every other element in the bundle. Because the comparison is null-safe, a
    // null name matches any other element whose localizedName is also null.
    if (EntityOperations.hasChanges(((TransientEntity)entity), "name") && !EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null) && !(QueryOperations.isEmpty(QueryOperations.exclude(Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).getElements(AssociationSemantics.getToOne(entity, "bundle"))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return LocalizableFieldImpl.valuesEqualName(PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "LocalizableField"), "localizedName", String.class, null), PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
      }
    }), QueryOperations.singleton(((Entity)entity)))))) {
      if (LocalizableFieldImpl.log.isErrorEnabled()) {
        LocalizableFieldImpl.log.error("Found duplication in names for LocalizableField " + entity.getId().toString() + " value: " + (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + " localized: " + (String)PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null));
      }
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Name_of_one_field_value_cannot_be_equal_to_localizedName_of_another_field_value_in_the_same_bundle", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Name_of_one_field_value_cannot_be_equal_to_localizedName_of_another_field_value_in_the_same_bundle", new Object[0]), ((TransientEntity)entity)));
    }
  }

  /**
   * Prefers localizedName and falls back to name when localizedName is null or "". A value of only
   * spaces counts as non-empty, although the flush trigger trims it away first.
   */
  public String getPresentation(final Entity entity) {
    if (LocalizableFieldImpl.isNotEmptyPresentation((String)PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null))) {
      return (String)PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null);
    } else {
      return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
    }
  }

  /**
   * The parent copies its own properties first; the source is then cast to LocalizableField so
   * that its localizedName can be read and copied across.
   */
  public void copyProperties(final Entity from, final Entity entity) {
    super.copyProperties(from, entity);
    PrimitiveAssociationSemantics.set(entity, "localizedName", (Comparable)PrimitiveAssociationSemantics.get(DnqUtils.cast(from, "LocalizableField"), "localizedName", String.class, null), String.class);
  }

  /**
   * True only when localizedName is non-null and has at least one character.
   */
  public boolean canBeLocalized(final Entity entity) {
    return LocalizableFieldImpl.isNotEmptyLocalized((String)PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null));
  }

  /**
   * Public full-argument factory; the bundle-only and no-argument variants below follow the same
   * lookup-and-forward path.
   */
  public static Entity constructor(final Entity bundle, final String name, final int ordinal, final String description) {
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, name, ordinal, description, __ENTITY_TYPE__);
  }

  protected static Entity constructor(final Entity bundle) {
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Exact match on both the bundle link and localizedName; the name argument is not trimmed.
   */
  static Iterable<Entity> findByLocalizedName(Entity bundle, String name) {
    return QueryOperations.query(null, "LocalizableField", new And(new LinkEqual("bundle", bundle), new PropertyEqual("localizedName", name)));
  }

  /**
   * Passes null through unchanged, so callers can trim optional properties without a null check.
   */
  public static String trim(String value) {
    return value == null ? null : value.trim();
  }

  /**
   * Null-safe equality: null equals only null, and otherwise equals decides. valuesEqualAlt and
   * valuesEqualName below apply the same rule.
   */
  private static boolean valuesEqual(final Object first, final Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean valuesEqualAlt(final Object first, final Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Only null and "" count as empty. isNotEmptyPresentation and isNotEmptyLocalized below use the
   * same test.
   */
  public static boolean isNotEmpty(final String value) {
    return value != null && value.length() > 0;
  }

  private static boolean valuesEqualName(final Object first, final Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  public static boolean isNotEmptyPresentation(final String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyLocalized(final String value) {
    return value != null && value.length() > 0;
  }
}
