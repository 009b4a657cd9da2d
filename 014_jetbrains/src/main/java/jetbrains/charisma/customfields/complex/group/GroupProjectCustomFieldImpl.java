/*
 * Stores a project-level custom field whose values are user groups, along with an ordered list of
 * default groups. Each added default gets an order number from a counter on the field entity that
 * rises by 256. Reads sort ascending on that number. The prototype's isMultivalue decides whether
 * a caller gets one default group or all of them. run registers this instance under the entity
 * type name, and the static constructor looks the instance up by that name, so run must be called
 * first.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GroupProjectCustomFieldImpl extends ProjectCustomFieldImpl {

  /**
   * Entity type name, used both as the registration key and as the type of entities created by
   * constructor.
   */
  private static String __ENTITY_TYPE__ = "GroupProjectCustomField";

  public void run() {
    // Stores this instance as the handler for the type, which lets constructor and other lookups
    // by type name find it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected jetbrains.exodus.entitystore.Entity _constructor(jetbrains.exodus.entitystore.Entity project, jetbrains.exodus.entitystore.Entity prototype, String entityType) {
    return super._constructor(project, prototype, entityType);
  }

  @Override
  public void executeBeforeFlushTrigger(Entity thisEntity) {
    super.executeBeforeFlushTrigger(thisEntity);
    // The parent trigger runs first, and the default-values handling follows it in the same flush.
    processDefaultValuesChange(thisEntity);
  }

  public Object createValueFromString(String valueString, Entity thisEntity) {
    // Matches the group name exactly and takes the first hit if several groups share that name.
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", valueString)));
    if (EntityOperations.equals(result, null)) {
      // When no group matches, text equal to the field's nullValueText, ignoring case, means no
      // value. For example, nullValueText "No group" accepts "no group" and returns null.
      if (((String) PrimitiveAssociationSemantics.get(thisEntity, "nullValueText", String.class, null)).equalsIgnoreCase(valueString)) {
        return null;
      }
      // A removed field yields a validation error with no entity attached, while a live field
      // attaches itself to the error.
      throw EntityOperations.isRemoved(thisEntity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GroupProjectCustomField.Can_t_create_value"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GroupProjectCustomField.Can_t_create_value"), (TransientEntity) thisEntity));
    }
    return result;
  }

  @Override
  public boolean canCreateValueFromString(String valueString, Entity thisEntity) {
    return canCreateValueFromstring(valueString, thisEntity);
  }

  public boolean canCreateValueFromstring(String valueString, Entity thisEntity) {
    // True when the parent accepts the string or at least one group has exactly that name.
    return super.canCreateValueFromString(valueString, thisEntity) || !QueryOperations.isEmpty(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", valueString)));
  }

  protected void clearDefaults(final Entity thisEntity) {
    new _FunctionTypes._return_P0_E0<Comparable<?>>() {

      public Comparable<?> invoke() {
        DirectedAssociationSemantics.clearToMany(thisEntity, "defaultValues");
        // Resets the order counter to 0, so the next default added gets order 256.
        return PrimitiveAssociationSemantics.set(thisEntity, "_int_association_order_GroupProjectCustomField_defaultValues", 0, Integer.class);
      }
    }.invoke();
  }

  public Object getDefaultValue(Entity thisEntity) {
    // With no defaults stored, the result is null whether or not the field is multivalue.
    if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(thisEntity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))) {
      return null;
    }
    // A single-value field returns only the group with the lowest order number, and a multivalue
    // field returns the whole sorted query.
    if (!(((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.<jetbrains.exodus.entitystore.Entity>getToOne(thisEntity, "prototype")))) {
      return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(thisEntity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)));
    }
    return QueryOperations.query(AssociationSemantics.getToMany(thisEntity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true));
  }

  public void setDefaultValues(Iterable<Entity> userGroup, final Entity thisEntity) {
    new _FunctionTypes._return_P0_E0<Comparable<?>>() {

      public Comparable<?> invoke() {
        // Old defaults are dropped and the counter is reset before the new ones are appended, so
        // the result depends only on the argument.
        DirectedAssociationSemantics.clearToMany(thisEntity, "defaultValues");
        return PrimitiveAssociationSemantics.set(thisEntity, "_int_association_order_GroupProjectCustomField_defaultValues", 0, Integer.class);
      }
    }.invoke();
    // Groups are appended in the iteration order of the argument, and that order becomes their
    // read order.
    Sequence.fromIterable(userGroup).visitAll(new IVisitor<Entity>() {

      public void visit(final Entity it) {
        new _FunctionTypes._return_P0_E0<Comparable<?>>() {

          public Comparable<?> invoke() {
            DirectedAssociationSemantics.createToMany(thisEntity, "defaultValues", it);
            // Adds 256 to the field's counter, stores it, and writes the returned value onto the
            // group as its element order. Starting from 0, three groups get orders 256, 512 and
            // 768.
            PrimitiveAssociationSemantics.set(it, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(thisEntity, "_int_association_order_GroupProjectCustomField_defaultValues", (((Integer) PrimitiveAssociationSemantics.get(thisEntity, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
            return null;
          }
        }.invoke();
      }
    });
  }

  public Iterable<Object> getDefaultValues(Entity thisEntity) {
    if (!(((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(thisEntity, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.<jetbrains.exodus.entitystore.Entity>getToOne(thisEntity, "prototype")))) {
      // Wraps the lowest-ordered default in a one-element sequence, so single-value callers get
      // the same iterable shape.
      return Sequence.singleton(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(thisEntity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))));
    }
    // The identity select only widens the element type from Entity to Object.
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(thisEntity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))).select(new ISelector<Entity, Object>() {

      public Object select(Entity it) {
        return it;
      }
    });
  }

  public Entity clone(Entity prototype, Entity thisEntity) {
    // The parent creates the copy, and the cast gives it this field type before defaults are
    // attached.
    final Entity newField = DnqUtils.<Entity>cast(super.clone(prototype, thisEntity), "GroupProjectCustomField");
    // Copies defaults in their current sorted order. Numbering continues from whatever counter
    // value the new field holds, and the element order stored on each shared group is overwritten
    // with the new number.
    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(thisEntity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))).visitAll(new IVisitor<Entity>() {

      public void visit(final Entity it) {
        new _FunctionTypes._return_P0_E0<Comparable<?>>() {

          public Comparable<?> invoke() {
            DirectedAssociationSemantics.createToMany(newField, "defaultValues", it);
            PrimitiveAssociationSemantics.set(it, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(newField, "_int_association_order_GroupProjectCustomField_defaultValues", (((Integer) PrimitiveAssociationSemantics.get(newField, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null)) + 256), Integer.class), Integer.class);
            return null;
          }
        }.invoke();
      }
    });
    return newField;
  }

  protected boolean shouldSetDefaultValuesForDrafts(Entity thisEntity) {
    // Defaults are applied to drafts only when the field is new or its defaultValues link changed
    // in the current transaction.
    return (EntityOperations.isNew(thisEntity)) || (EntityOperations.hasChanges((TransientEntity) thisEntity, "defaultValues"));
  }

  public Iterable<Entity> getValues(Entity thisEntity) {
    // Returns every user group, with no filtering by project or field.
    return QueryOperations.queryGetAll("UserGroup");
  }

  public static Entity constructor(Entity project, Entity prototype) {
    // Uses the instance registered by run, which passes the project, prototype and type name to
    // the parent's construction.
    return ((GroupProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).<Entity>_constructor(project, prototype, __ENTITY_TYPE__);
  }
}
