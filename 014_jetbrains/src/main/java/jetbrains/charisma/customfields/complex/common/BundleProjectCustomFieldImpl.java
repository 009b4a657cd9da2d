/*
 * Stores and checks a project custom field whose allowed values are the "children" (Field
 * entities) of a linked "bundle" entity. Before each flush the field must have a bundle, and every
 * default value must belong to it. Strings are parsed into bundle elements, and issue values are
 * carried between projects or bundles by matching element names. Default values keep their order
 * through an integer counter on the field and an order number on each value. Moving to a new
 * bundle remaps the defaults and any FieldBasedCondition values by name, then rewrites every issue
 * of the project in pages of 100, flushing the session after each page.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;

import org.jetbrains.annotations.Nullable;

public class BundleProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  private static String __ENTITY_TYPE__ = "BundleProjectCustomField";
  /**
   * Key under which setAdditionalParameters reads, and getAdditionalParameters writes, the bundle
   * name.
   */
  private static final String BUNDLE_PARAM = "bundle";
  /**
   * Registers this instance under "BundleProjectCustomField"; the static constructor and the
   * DnqUtils.getPersistentClassInstance lookups used throughout fetch the instance registered
   * here.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  /**
   * Delegates entirely to the parent constructor and adds no bundle; executeBeforeFlushTrigger
   * later rejects the entity if no bundle is linked by flush time.
   */
  protected Entity _constructor(final Entity project, final Entity prototype, final String entityType) {
    final Entity entity = super._constructor(project, prototype, entityType);
    return entity;
  }
  /**
   * Runs the parent checks first, then requires a bundle, then requires that every default value
   * is a child of that bundle, and only then hands off to processDefaultValuesChange. Each failure
   * throws a ConstraintsValidationException, tied to the entity unless it has been removed.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      throw EntityOperations.isRemoved(entity) ? (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.No_bundle"))) : (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.No_bundle"), ((TransientEntity)entity)));
    }
    // Default values minus the bundle's children; any that remain came from some other bundle.
    final Iterable<Entity> notFromBundle = QueryOperations.exclude(AssociationSemantics.getToMany(entity, "defaultValues"), AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"));
    if (!(QueryOperations.isEmpty(notFromBundle))) {
      // Joins the stray values' names with ", ", so two strays named "A" and "B" appear in the
      // message as "A, B", next to the field's prototype name and the bundle name.
      final String defaultValuesPresentation = IterableUtils.join(Sequence.fromIterable(notFromBundle).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((String)PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }), ", ");
      throw EntityOperations.isRemoved(entity) ? (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Wrong_default_values_for_field_{0}_Bundle_{1}_doesn_t_contain_values_{2}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), defaultValuesPresentation))) : (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Wrong_default_values_for_field_{0}_Bundle_{1}_doesn_t_contain_values_{2}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), defaultValuesPresentation), ((TransientEntity)entity)));
    }
    // Reached only when the bundle exists and every default belongs to it.
    processDefaultValuesChange(entity);
  }
  /**
   * A value can move unchanged only if the parent allows it, the target project has a field with
   * the same prototype, and that field uses the very same bundle entity.
   */
  @Override
  protected boolean canMoveValue(final Entity project, final Entity entity) {
    if (!(super.canMoveValue(project, entity))) {
      return false;
    }
    // Finds the first field in the target project with the same prototype, cast to the bundle
    // field type; null when the project has no such field.
    final Entity thatField = DnqUtils.<Entity>cast(QueryOperations.getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "BundleProjectCustomField");
    return !(EntityOperations.equals(thatField, null)) && EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), AssociationSemantics.getToOne(thatField, "bundle"));
  }
  /**
   * Acts only when canMoveValue says the value cannot move as is; otherwise the issue is left
   * untouched. If the target project lacks a field with the same prototype, the issue's values for
   * this prototype are set to an empty list.
   */
  public void moveValue(final Entity issue, final Entity project, final Entity entity) {
    BundleProjectCustomFieldImpl thatBundleField = ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField"));
    if (!(thatBundleField.canMoveValue(project, entity))) {
      final Entity newField = DnqUtils.<Entity>cast(QueryOperations.getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "prototype")))), "BundleProjectCustomField");
      if (!(EntityOperations.equals(newField, null))) {
        // Names of the issue's current values for this prototype; the target bundle's elements are
        // then matched against these by name.
        final Iterable<String> oldValueNames = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, String>() {
          public String select(Object it) {
            return ((String)PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(it, "Field"), "name", String.class, null));
          }
        });
        // Elements of the target field's bundle whose names occur among the old value names. For
        // example, old values "Major" and "Minor" against a target bundle holding "Major" and
        // "Critical" give just the target's "Major".
        final Iterable<Object> newValues = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(newField, "bundle"), "children")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return Sequence.fromIterable(oldValueNames).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
          }
        }).select(new ISelector<Entity, Object>() {
          public Object select(Entity it) {
            return it;
          }
        });
        // Name matches are kept when there are any, or when the target field allows an empty value
        // (in which case an empty match list empties the issue's values). Otherwise the issue
        // falls back to the target field's default values.
        if (((Boolean)PrimitiveAssociationSemantics.get(newField, "canBeEmpty", Boolean.class, null)) || Sequence.fromIterable(newValues).isNotEmpty()) {
          ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(newValues).toListSequence(), AssociationSemantics.getToOne(entity, "prototype"));
        } else 
        {
          ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(newField, "BundleProjectCustomField")).getDefaultValues(newField), AssociationSemantics.getToOne(entity, "prototype"));
        } 
      } else 
      {
        ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(Collections.emptyList()), AssociationSemantics.getToOne(entity, "prototype"));
      } 
    } 
  }
  /**
   * True when the parent accepts the string or findByString locates a bundle element; a string
   * that only equals nullValueText is not accepted here.
   */
  @Override
  public boolean canCreateValueFromString(final String str, final Entity entity) {
    return super.canCreateValueFromString(str, entity) || !(EntityOperations.equals(((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField")).findByString(str, entity), null));
  }
  /**
   * Returns the matching bundle element, or null when none is found, without throwing.
   */
  @Nullable
  public Object createValueFromStringSafe(final String str, final Entity entity) {
    return ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField")).findByString(str, entity);
  }
  /**
   * Resolution order: a bundle element found by findByString, then a case-insensitive match with
   * nullValueText, which yields null. A null string, or one matching neither, throws a
   * ConstraintsValidationException naming the string and the field's prototype.
   */
  public Object createValueFromString(final String str, final Entity entity) {
    if (str != null) {
      Entity f = ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField")).findByString(str, entity);
      if (!(EntityOperations.equals(f, null))) {
        return f;
      }
      if (str.equalsIgnoreCase(((String)PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null)))) {
        return null;
      }
    }
    throw EntityOperations.isRemoved(entity) ? (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Can_t_create_value_from_string_{0}_for_field_{1}", str, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)))) : (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BundleProjectCustomField.Can_t_create_value_from_string_{0}_for_field_{1}", str, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null)), ((TransientEntity)entity)));
  }
  /**
   * Looks first for a Field in this field's bundle whose name equals the string exactly, then, for
   * a non-empty string only, for an element of the bundle by localized name. Returns null when
   * neither is found.
   */
  private Entity findByString(final String str, final Entity entity) {
    final Entity f = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "Field", new And(new LinkEqual("bundle", AssociationSemantics.getToOne(entity, "bundle")), new PropertyEqual("name", str))));
    if (!(EntityOperations.equals(f, null))) {
      return f;
    }
    if (str != null && str.length() != 0) {
      return QueryOperations.getFirst(LocalizableFieldImpl.findByLocalizedName(AssociationSemantics.getToOne(entity, "bundle"), str));
    }
    return null;
  }
  /**
   * Replaces the whole defaultValues link. The counter is reset to 0 and each value takes counter
   * plus 256, so three values get order numbers 256, 512 and 768 in the order of the given
   * iterable.
   */
  public void setDefaultValues(final Iterable<Entity> newDefaultValues, final Entity entity) {
    {
      // Clearing the link and resetting the counter together keep the order numbers starting again
      // from 256 on every call.
      DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
      PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
    };
    Sequence.fromIterable(newDefaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        {
          {
            Entity addend = item;
            DirectedAssociationSemantics.createToMany(entity, "defaultValues", addend);
            // each added value gets the next order slot, spaced by 256
            PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(((Integer)PrimitiveAssociationSemantics.get(entity, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
          };
        };
      }
    });
  }
  /**
   * Returns the defaults sorted ascending by their stored order numbers, so they come back in the
   * order setDefaultValues received them.
   */
  public Iterable<Object> getDefaultValues(final Entity entity) {
    return Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, Object>() {
      public Object select(Entity it) {
        return it;
      }
    });
  }
  /**
   * With a "bundle" entry, the FieldBundle with that name replaces the current bundle. Without
   * one, an existing bundle is kept and a missing bundle is an error.
   */
  public void setAdditionalParameters(final Map<String, String> map, final Entity entity) {
    String bundleName = MapSequence.fromMap(map).get(BUNDLE_PARAM);
    if (bundleName != null) {
      Entity bundle = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "FieldBundle", new PropertyEqual("name", bundleName)));
      // When the looked-up bundle differs from the current one, including when no bundle by that
      // name exists, the defaults are cleared and the field is made able to be empty. This happens
      // before the not-found check, so the clearing takes place even when the call then throws.
      if (!(EntityOperations.equals(bundle, AssociationSemantics.getToOne(entity, "bundle")))) {
        {
          DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
          PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
        };
        PrimitiveAssociationSemantics.set(entity, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
      }
      // An unknown bundle name fails with a plain, unlocalized message.
      if (EntityOperations.equals(bundle, null)) {
        throw EntityOperations.isRemoved(entity) ? (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]")) : (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]", ((TransientEntity)entity)));
      }
      DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    } else 
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) {
      throw EntityOperations.isRemoved(entity) ? (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required")) : (ConstraintsValidationException)new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required", ((TransientEntity)entity)));
    } 
  }
  /**
   * Uses the parent's value when it gives one, cast to Field; otherwise a new element with this
   * name is created in the field's bundle.
   */
  public Entity addValue(final String name, final Entity entity) {
    final Object value = super.addValue(name, entity);
    if (value != null) {
      return DnqUtils.<Entity>cast(value, "Field");
    }
    return ((FieldBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).createElement(name, AssociationSemantics.getToOne(entity, "bundle"));
  }
  /**
   * Returns a single-entry map pairing "bundle" with the current bundle's name, which is the form
   * setAdditionalParameters reads back.
   */
  public Map<String, String> getAdditionalParameters(final Entity entity) {
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), BUNDLE_PARAM).withValues(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)));
  }
  public Entity getBundle(final Entity entity) {
    return AssociationSemantics.getToOne(entity, "bundle");
  }
  /**
   * Returns the value the bundle link had before its change in the current transient session,
   * unlike getBundle, which returns the current link.
   */
  public Entity getOldBundle(final Entity entity) {
    return ((Entity)AssociationSemantics.getOldValue(((TransientEntity)entity), "bundle"));
  }
  /**
   * Empties defaultValues and resets the order counter to 0, matching the reset in
   * setDefaultValues.
   */
  protected void clearDefaults(final Entity entity) {
    {
      DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
      PrimitiveAssociationSemantics.set(entity, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
    };
  }
  /**
   * Relinks the field and remaps its defaults and conditions first, then rewrites the project's
   * issues. The instance is fetched again between the two steps, and the second step runs with
   * issue side effects turned off.
   */
  public void moveToBundle(final Entity newBundle, final Entity entity) {
    BundleProjectCustomFieldImpl thisEntity = ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField"));
    thisEntity.moveToBundleSync(newBundle, entity);
    thisEntity = ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField"));
    thisEntity.updateIssueDefaultsSync(entity);
  }
  /**
   * Old defaults are kept only where the new bundle has an element with the same name. For
   * example, defaults "High" and "Low" moved to a bundle holding "High" and "Medium" leave a
   * single default, the new bundle's "High".
   */
  public void moveToBundleSync(final Entity newBundle, final Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "bundle", newBundle);
    // The bundle link is already set to newBundle at this point, so these children are the new
    // bundle's. Their distinct names are intersected with the distinct names of the current
    // defaults, taken in stored order.
    final Iterable<Entity> newDefaults = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((String)PrimitiveAssociationSemantics.get(it, "name", String.class, null));
      }
    }).distinct().intersect(Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((String)PrimitiveAssociationSemantics.get(it, "name", String.class, null));
      }
    }).distinct()).select(new ISelector<String, Entity>() {
      // Maps each shared name back to the first child of newBundle with that name.
      public Entity select(String it) {
        return QueryOperations.getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(newBundle, "children"), "Field", new PropertyEqual("name", it)));
      }
    }).toListSequence();
    setDefaultValues(newDefaults, entity);
    {
      // Snapshots into a list every FieldBasedCondition that refers to this field before any of
      // them is modified.
      Iterable<Entity> conditions = Sequence.fromIterable(QueryOperations.<Entity>query(null, "FieldBasedCondition", new LinkEqual("field", entity))).toListSequence();
      {
        Entity condition = null;
        Iterator<Entity> condition_iterator = conditions.iterator();
        List<String> oldNames = null;
        Iterator<String> oldNames_iterator = null;
        Entity newValue = null;
        while (condition_iterator.hasNext()) {
          condition = condition_iterator.next();
          // The value names are captured before the link is cleared, since after clearing they can
          // no longer be read.
          oldNames = Sequence.fromIterable(AssociationSemantics.getToMany(condition, "values")).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return ((String)PrimitiveAssociationSemantics.get(it, "name", String.class, null));
            }
          }).toListSequence();
          DirectedAssociationSemantics.clearToMany(condition, "values");
          oldNames_iterator = ListSequence.fromList(oldNames).iterator();
          String name = null;
          while (oldNames_iterator.hasNext()) {
            name = oldNames_iterator.next();
            // Each old name is re-linked to the new bundle's element of the same name; names with
            // no such element are dropped from the condition.
            newValue = QueryOperations.getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(newBundle, "children"), "Field", new PropertyEqual("name", name)));
            if (!(EntityOperations.equals(newValue, null))) {
              DirectedAssociationSemantics.createToMany(condition, "values", newValue);
            }
          }
        }
      }
    }
  }
  /**
   * Sets the rule engine to ignore this thread, turns off issue updates and duplicate processing,
   * and adds the system-apply event marker around the rewrite. The finally block undoes these in
   * reverse order, so a failing rewrite still restores them.
   */
  public void updateIssueDefaultsSync(final Entity entity) {
    try {
      ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      IssueImpl.setUpdateEnabled(false);
      IssueImpl.setDuplicatesProcessingEnabled(false);
      ((EventMarker)ServiceLocator.getBean("systemApplyEventMarker")).add();
      // updateIssueDefaultsRaw is called on the instance registered for the entity rather than
      // directly on this.
      BundleProjectCustomFieldImpl thisEntity = ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(entity, "BundleProjectCustomField"));
      thisEntity.updateIssueDefaultsRaw(entity);
    } finally {
      ((EventMarker)ServiceLocator.getBean("systemApplyEventMarker")).remove();
      IssueImpl.setUpdateEnabled(true);
      IssueImpl.setDuplicatesProcessingEnabled(true);
      ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }
  /**
   * Gives every issue of the project the values of its old value names that exist in the current
   * bundle. A project with no issues returns at once.
   */
  public void updateIssueDefaultsRaw(final Entity entity) {
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues"))) {
      return;
    }
    int PAGE_SIZE = 100;
    {
      // Flushes pending changes before the first page is read.
      DnqUtils.getCurrentTransientSession().flush();
      int processed = 0;
      boolean goon = true;
      // walk the project's issues page by page, flushing after each page
      while (goon) {
        goon = false;
        // Skips the issues already processed and takes the next PAGE_SIZE of them, since processed
        // + PAGE_SIZE - processed is PAGE_SIZE. With processed at 200, this reads issues 201
        // through 300. The loop ends on the first page that returns no issues.
        final Iterable<Entity> unprocessed = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues"), processed), processed + PAGE_SIZE - processed)).toListSequence();
        for (final Entity issue : Sequence.fromIterable(unprocessed)) {
          final Iterable<String> oldValueNames = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "prototype"))).select(new ISelector<Object, String>() {
            public String select(Object it) {
              return ((String)PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(it, "Field"), "name", String.class, null));
            }
          });
          final Iterable<Object> newValues = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return Sequence.fromIterable(oldValueNames).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
            }
          }).select(new ISelector<Entity, Object>() {
            public Object select(Entity it) {
              return it;
            }
          }).toListSequence();
          // When no old value name survives and the field may not be empty, the issue gets this
          // field's default values; otherwise it gets the matches, which may be an empty list.
          if (Sequence.fromIterable(newValues).isEmpty() && !(((Boolean)PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null)))) {
            ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, getDefaultValues(entity), AssociationSemantics.getToOne(entity, "prototype"));
          } else 
          {
            ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).setValues(issue, newValues, AssociationSemantics.getToOne(entity, "prototype"));
          }
          // Each processed issue moves the next page's offset forward by one, and any issue on the
          // page keeps the loop going.
          processed++;
          goon = true;
        }
        // This flush also runs after the final, empty page.
        DnqUtils.getCurrentTransientSession().flush();
      }
    };
  }
  /**
   * The copy shares the same bundle entity and receives the defaults in their stored order;
   * setDefaultValues numbers them again from 256 on the new field.
   */
  public Entity clone(final Entity prototype, final Entity entity) {
    final Entity newField = DnqUtils.<Entity>cast(super.clone(prototype, entity), "BundleProjectCustomField");
    DirectedAssociationSemantics.setToOne(newField, "bundle", AssociationSemantics.getToOne(entity, "bundle"));
    ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(newField, "BundleProjectCustomField")).setDefaultValues(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)), newField);
    return newField;
  }
  /**
   * True when the field is newly created or its defaultValues link has changes in the current
   * transaction.
   */
  protected boolean shouldSetDefaultValuesForDrafts(final Entity entity) {
    return EntityOperations.isNew(entity) || EntityOperations.hasChanges(((TransientEntity)entity), "defaultValues");
  }
  /**
   * The allowed values are whatever the bundle's getElements returns for that bundle.
   */
  public Iterable<Entity> getValues(final Entity entity) {
    return ((FieldBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).getElements(AssociationSemantics.getToOne(entity, "bundle"));
  }
  /**
   * The prototype's type is cast to BundleCustomFieldType, which creates the bundle by name. The
   * new bundle then replaces this field's current bundle link.
   */
  public Entity createBundle(final String bundleName, final Entity entity) {
    Entity bundle = ((BundleCustomFieldType)((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype"))).createBundle(bundleName);
    DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    return bundle;
  }
  /**
   * Builds a new field through the registered instance, so run must have been called first; the
   * null entity argument fetches the instance by type name alone.
   */
  public static Entity constructor(final Entity project, final Entity prototype) {
    return ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }
}
