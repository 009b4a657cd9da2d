/*
 * Persistence rules for the defaults attached to a custom field prototype. New defaults allow a
 * null value. A pre-flush check refuses defaults that forbid null on an auto-attached prototype
 * when no non-null default exists. apply copies the null-handling settings to a project field, and
 * clone copies them to a new prototype. Since hasNonNullDefault returns false here, that check
 * passes only where it is overridden or one of its other two conditions fails.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldDefaultsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CustomFieldDefaults";


  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String __ENTITY_TYPE__) {
    Entity entity = super._constructor(__ENTITY_TYPE__);
    // Newly created defaults start with canHaveNullValue set to true.
    PrimitiveAssociationSemantics.set(entity, "canHaveNullValue", true, Boolean.class);
    return entity;
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Throws only when all three hold: the prototype's autoAttached is true (false when unset),
    // canHaveNullValue is false (true when unset), and no non-null default exists. A removed
    // entity gets the message without the entity attached.
    if (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "autoAttached", Boolean.class, false) && !(PrimitiveAssociationSemantics.get(entity, "canHaveNullValue", Boolean.class, true)) && !(hasNonNullDefault(entity))) {
      throw (EntityOperations.isRemoved(entity) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldDefaults.You_should_set_non_null_defaults", new Object[]{}))) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldDefaults.You_should_set_non_null_defaults", new Object[]{}), (TransientEntity) entity)));
    }
  }

  public void apply(final Entity projectCustomField, final Entity defaults) {
    // canBeEmpty copies canHaveNullValue, defaulting to true when it is unset. nullValueText is
    // copied only when it is non-empty, so a null or "" value leaves the project field's text as
    // it was.
    PrimitiveAssociationSemantics.set(projectCustomField, "canBeEmpty", PrimitiveAssociationSemantics.get(defaults, "canHaveNullValue", Boolean.class, true), Boolean.class);
    if (isNotEmpty(PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null))) {
      PrimitiveAssociationSemantics.set(projectCustomField, "nullValueText", PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null), String.class);
    }
  }

  public Entity getOldBundle(final Entity defaults) {
    return null;
  }

  public boolean hasNonNullDefault(final Entity defaults) {
    return false;
  }

  public Entity clone(final Entity newPrototype, final Entity defaults) {
    // constructor() presets canHaveNullValue to true, but the copy below overwrites it, with null
    // when the source has no value. The result becomes the aggregated "defaults" child of
    // newPrototype, with "prototype" as the back link.
    Entity result = constructor();
    AggregationAssociationSemantics.setOneToOne(newPrototype, "defaults", "prototype", result);
    PrimitiveAssociationSemantics.set(result, "canHaveNullValue", PrimitiveAssociationSemantics.get(defaults, "canHaveNullValue", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(result, "nullValueText", PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null), String.class);
    return result;
  }

  public static Entity constructor() {
    return ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns false for null and for "", while " " counts as non-empty.
   */
  public static boolean isNotEmpty(String str) {
    return (str != null) && (str.length() > 0);
  }
}
