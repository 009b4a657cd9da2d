/*
 * Defines the persistent behaviour of a per-project custom field entity. Each instance links one
 * project to one field prototype and holds the project-specific settings: nullValueText,
 * canBeEmpty, ordinal and an optional condition. Storing, parsing and typing values are handed to
 * the prototype's persistent class. Methods take the entity as a trailing self argument and reach
 * behaviour through the instance registered under "ProjectCustomField", which run() installs and
 * which the lookups and constructor() depend on. Bulk changes, such as filling defaults or
 * clearing values before deletion, run as batches through RefactoringUtil.doUnit and share a
 * last-first-entity slot with preventLooping.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldEditor;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldColor;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class ProjectCustomFieldImpl extends BasePersistentClassImpl {
  /**
   * Shared logger, used for the null-field warning in isReadAccessible and the repeated-batch
   * warning in preventLooping.
   */
  protected static Log log = LogFactory.getLog(ProjectCustomFieldImpl.class);
  /**
   * Entity type name under which run() registers this instance.
   */
  private static String __ENTITY_TYPE__ = "ProjectCustomField";

  /**
   * Creates the entity and attaches it to the project and the prototype, then adds the prototype
   * to the project's prototypes link. The initial nullValueText comes from generateEmptyFieldText
   * and the field starts out allowed to be empty. When the project is not sorted, ordinal is left
   * unset because getOrdinal then reads the prototype's ordinal.
   */
  protected Entity _constructor(Entity project, Entity prototype, final String __entity_type__) {
    Entity projectCustomField = super._constructor(__entity_type__);
    PrimitiveAssociationSemantics.set(projectCustomField, "nullValueText", generateEmptyFieldText(prototype), String.class);
    AggregationAssociationSemantics.setManyToOne(project, "fields", "project", projectCustomField);
    UndirectedAssociationSemantics.setManyToOne(prototype, "instances", "prototype", projectCustomField);
    PrimitiveAssociationSemantics.set(projectCustomField, "canBeEmpty", true, Boolean.class);
    if ((boolean) (PrimitiveAssociationSemantics.get(project, "fieldsSorted", Boolean.class, null))) {
      PrimitiveAssociationSemantics.set(projectCustomField, "ordinal", Integer.valueOf((int) AssociationSemantics.getToManySize(project, "fields")), Integer.class);
    }
    DirectedAssociationSemantics.createToMany(project, "prototypes", prototype);
    return projectCustomField;
  }

  /**
   * A field that may be empty must have a non-empty nullValueText, since that text is what the
   * renderer shows and canCreateValueFromString accepts for the empty value. For a removed entity
   * the exception is built without the entity reference; otherwise the entity is attached to it.
   */
  public void executeBeforeFlushTrigger(final Entity self) {
    super.executeBeforeFlushTrigger(self);

    if ((Boolean) PrimitiveAssociationSemantics.get(self, "canBeEmpty", Boolean.class, null)) {
      if (isEmpty(((String) (PrimitiveAssociationSemantics.get(self, "nullValueText", String.class, null))))) {
        throw (EntityOperations.isRemoved(self) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.Can_t_use_empty_null_value_text", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.Can_t_use_empty_null_value_text", new Object[]{}), ((TransientEntity) (self)))));
      }
    }
  }

  /**
   * All issues of the field's project minus those that the prototype's filterIssues matches for a
   * null value, which is the complement of getIssuesWithoutValues over the same query.
   * clearValuesSafe takes its batches from here.
   */
  public Iterable<Entity> getIssuesWithValues(final Entity self) {
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", (Entity) AssociationSemantics.getToOne(self, "project")));
    return QueryOperations.exclude(issues, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "CustomFieldPrototype")).filterIssues(issues, null, (Entity) getPrototype(self)));
  }

  /**
   * Issues of the project that the prototype matches for a null value, used by the default-filling
   * job. Unlike filterIssues, this does not exclude drafts and deleted issues.
   */
  public Iterable<Entity> getIssuesWithoutValues(final Entity self) {
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", (Entity) AssociationSemantics.getToOne(self, "project")));
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "CustomFieldPrototype")).filterIssues(issues, null, (Entity) getPrototype(self));
  }

  /**
   * A field without a condition is visible in every issue; otherwise the condition entity decides.
   * The access checks and the default-filling job both filter by this.
   */
  public boolean isVisibleInIssue(final Entity issue, final Entity self) {
    if (EntityOperations.equals((Entity) AssociationSemantics.getToOne(self, "condition"), null)) {
      return true;
    }
    return ((CustomFieldConditionImpl) DnqUtils.getPersistentClassInstance((Entity) AssociationSemantics.getToOne(self, "condition"), "CustomFieldCondition")).isVisibleInIssue(issue, (Entity) AssociationSemantics.getToOne(self, "condition"));
  }

  /**
   * Uses the same prototype filter as above, but over project.issues after the permissions service
   * has removed drafts and deleted issues, and with the caller's value instead of null.
   */
  public Iterable<Entity> filterIssues(final Object value, final Entity self) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "CustomFieldPrototype")).filterIssues(((Permissions) (ServiceLocator.getBean("permissions"))).excludeDraftsAndDeleted(AssociationSemantics.getToMany(((Entity) AssociationSemantics.getToOne(self, "project")), "issues")), value, (Entity) getPrototype(self));
  }

  /**
   * Builds the renderer from the prototype returned by getPrototype and this field's
   * nullValueText, so the empty value is shown with the project-specific text.
   */
  public FieldValueRenderer getValueRenderer(final Entity self) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "AbstractCustomFieldPrototype")).getValueRenderer((String) PrimitiveAssociationSemantics.get(self, "nullValueText", String.class, null), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self));
  }

  /**
   * Same as getValueRenderer, but asks the prototype for its single-value renderer.
   */
  public FieldValueRenderer getSingleValueRenderer(final Entity self) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "AbstractCustomFieldPrototype")).getSingleValueRenderer((String) PrimitiveAssociationSemantics.get(self, "nullValueText", String.class, null), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self));
  }

  /**
   * The four presentation methods differ only in detail level. Each reads the issue's value
   * through the prototype's getValue and renders it at BASIC, RAW, FULL or PRIMITIVE respectively.
   */
  public String getValuePresentation(final Entity issue, final Entity self) {
    return getValueRenderer(self).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)), DetalizationLevel.BASIC);
  }

  public String getRawValuePresentation(final Entity issue, final Entity self) {
    return getValueRenderer(self).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)), DetalizationLevel.RAW);
  }

  public String getFullValuePresentation(final Entity issue, final Entity self) {
    return getValueRenderer(self).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)), DetalizationLevel.FULL);
  }

  /**
   * PRIMITIVE is also the level createStringFromValue uses, so this method and
   * createStringFromValue produce the same text for the same value.
   */
  public String getValueString(final Entity issue, final Entity self) {
    return getValueRenderer(self).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)), DetalizationLevel.PRIMITIVE);
  }

  /**
   * Parses the string with createValueFromString, which the base class does not implement, and
   * passes the result to the prototype's setValues as the only value.
   */
  public void setValueString(final Entity issue, final String value, final Entity self) {
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "CustomFieldPrototype")).setValues(issue, Sequence.<Object>singleton(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).createValueFromString(value, self)), (Entity) getPrototype(self));
  }

  /**
   * The base field has no bundle, so both bundle getters return null and callers must handle null
   * for this kind.
   */
  public Entity getBundle(final Entity self) {
    return null;
  }

  public Entity getOldBundle(final Entity self) {
    return null;
  }

  /**
   * Applies the same renderer used for the text presentations to the issue's current value.
   * getBackgroundColor and getForegroundColor take its bg and fg parts.
   */
  public FieldColor getColor(final Entity issue, final Entity self) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getValueRenderer(self).getColor(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)));
  }

  /**
   * The CSS class comes from the same renderer and value as getColor.
   */
  public String getCssClass(final Entity issue, final Entity self) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getValueRenderer(self).getCssClass(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)));
  }

  public String getBackgroundColor(final Entity issue, final Entity self) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getColor(issue, self).bg();
  }

  public String getForegroundColor(final Entity issue, final Entity self) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getColor(issue, self).fg();
  }

  /**
   * Returns a parsed value only when canCreateValueFromString accepts the name, and null
   * otherwise. In the base class that check accepts only the null-value text, for example
   * "UNDEFINED" when nullValueText is "Undefined"; createValueFromString then throws unless a
   * subclass overrides it.
   */
  public Object addValue(final String name, final Entity self) {
    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).canCreateValueFromString(name, self)) {
      return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).createValueFromString(name, self);
    } else {
      return null;
    }
  }

  /**
   * Default values depend on the field kind. The base version only rejects a null entity and then
   * throws, so each concrete kind must override it. processDefaultValuesChange, moveValue and
   * hasDefaultValue all call it.
   */
  public Iterable<Object> getDefaultValues(final Entity self) {
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Parsing hook with the same contract as getDefaultValues. setValueString, addValue and
   * createValueFromStringSequence only work once a subclass overrides it.
   */
  public Object createValueFromString(final String value, final Entity self) {
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  @Nullable
  public Object createValueFromStringSafe(final String value, final Entity self) {
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Turns a value back into text by rendering it at PRIMITIVE detail with this field's renderer.
   */
  public String createStringFromValue(final Object value, final Entity self) {
    return getValueRenderer(self).getPresentation(value, DetalizationLevel.PRIMITIVE);
  }

  /**
   * A null string is accepted only when nullValueText is also null. Any other string is accepted
   * only when it equals nullValueText ignoring case.
   */
  public boolean canCreateValueFromString(final String value, final Entity self) {
    if (value == null) {
      return null == PrimitiveAssociationSemantics.get(self, "nullValueText", String.class, null);
    }
    return value.equalsIgnoreCase(((String) (PrimitiveAssociationSemantics.get(self, "nullValueText", String.class, null))));
  }

  /**
   * Whether the field holds multiple values comes from the prototype's type, not from this entity.
   */
  public boolean isMultivalue(final Entity self) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "AbstractCustomFieldPrototype")).getType((Entity) getPrototype(self)).isMultiValue();
  }

  /**
   * Parses each string in order and drops null results. Duplicates are kept, and empty input gives
   * an empty list. An exception from createValueFromString propagates and aborts the whole
   * conversion.
   */
  public Iterable<Object> createValueFromStringSequence(final Iterable<String> values, final Entity self) {
    final List<Object> vals = ListSequence.fromList(new ArrayList<Object>());
    for (String v : Sequence.fromIterable(values)) {
      Object val = createValueFromString(v, self);
      if (val != null) {
        ListSequence.fromList(vals).addElement(val);
      }
    }
    return vals;
  }

  /**
   * Hook for kind-specific parameters, which the base class ignores. getAdditionalParameters
   * returns a new empty map on every call.
   */
  public void setAdditionalParameters(Map<String, String> params, Entity self) {
    // Do nothing
  }

  public Map<String, String> getAdditionalParameters(Entity self) {
    return MapSequence.fromMap(new HashMap<String, String>());
  }

  public boolean isSimple(Entity self) {
    return false;
  }

  /**
   * Adjusts the issue's value for the target project. If canMoveValue allows the value to stay,
   * nothing changes. Otherwise the prototype's field in the target project is looked up: if one is
   * found, the issue gets that field's default values; if not, its values are set to an empty
   * sequence.
   */
  public void moveValue(final Entity issue, final Entity project, final Entity self) {
    if (!(canMoveValue(project, self))) {
      Entity newProjectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) AssociationSemantics.getToOne(self, "prototype"), "CustomFieldPrototype")).getProjectCustomField(project, (Entity) AssociationSemantics.getToOne(self, "prototype"));
      if (!(EntityOperations.equals(newProjectCustomField, null))) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) AssociationSemantics.getToOne(self, "prototype"), "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(newProjectCustomField, "ProjectCustomField")).getDefaultValues(newProjectCustomField), (Entity) AssociationSemantics.getToOne(self, "prototype"));
      } else {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) AssociationSemantics.getToOne(self, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.<Object>fromIterable(Collections.<Object>emptyList()), (Entity) AssociationSemantics.getToOne(self, "prototype"));
      }
    }
  }

  /**
   * Compares the two collections as sets: equal sizes, plus the default set not growing when the
   * current values are added to it, means the sets are equal. With defaults {Major} and current
   * {Major}, the sizes are 1 and 1 and the union has 1 element, so the result is true. With
   * current {Minor} instead, the sizes match but the union has 2 elements, so the result is false.
   * Order and duplicates are ignored.
   */
  public boolean hasDefaultValue(final Entity issue, final Entity self) {
    Set<Object> defaultValies = SetSequence.fromSetWithValues(new HashSet<Object>(), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getDefaultValues(self));
    Set<Object> currentValues = SetSequence.fromSetWithValues(new HashSet<Object>(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "AbstractCustomFieldPrototype")).getValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)));
    return SetSequence.fromSet(defaultValies).count() == SetSequence.fromSet(currentValues).count() && SetSequence.fromSet(defaultValies).addSequence(SetSequence.fromSet(currentValues)).count() == SetSequence.fromSet(currentValues).count();
  }

  /**
   * The value may stay when the target is this field's own project, or when the target project has
   * any ProjectCustomField with the same prototype. A null project returns false.
   */
  protected boolean canMoveValue(final Entity project, final Entity self) {
    if (EntityOperations.equals(project, null)) {
      return false;
    }
    if (EntityOperations.equals((Entity) AssociationSemantics.getToOne(self, "project"), project)) {
      return true;
    }
    return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", (Entity) AssociationSemantics.getToOne(self, "prototype")))));
  }

  /**
   * When the project has fieldsSorted, the field's own ordinal is used, which the constructor and
   * clone set. Otherwise the prototype's ordinal is read through getPrototype, so a request-scoped
   * prototype may be used. fieldsSorted and the chosen ordinal must be set, because they are
   * unboxed.
   */
  public int getOrdinal(final Entity self) {
    return (boolean) PrimitiveAssociationSemantics.get(((Entity) AssociationSemantics.getToOne(self, "project")), "fieldsSorted", Boolean.class, null) ? (int) PrimitiveAssociationSemantics.get(self, "ordinal", Integer.class, null) : (int) PrimitiveAssociationSemantics.get((Entity) getPrototype(self), "ordinal", Integer.class, null);
  }

  /**
   * Makes the same choice as getOrdinal, but reads the prototype straight from the link, bypassing
   * the per-request holder that getPrototype uses.
   */
  public int getOrdinalNoCache(final Entity self) {
    return (boolean) PrimitiveAssociationSemantics.get(((Entity) AssociationSemantics.getToOne(self, "project")), "fieldsSorted", Boolean.class, null) ? (int) PrimitiveAssociationSemantics.get(self, "ordinal", Integer.class, null) : (int) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(self, "prototype"), "ordinal", Integer.class, null);
  }

  /**
   * Hands wrapper creation to the prototype's type, passing both the issue container and this
   * field.
   */
  public CustomFieldWrapper getWrapper(final IssueContainer issueContainer, final Entity self) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "prototype"), "AbstractCustomFieldPrototype")).getType((Entity) AssociationSemantics.getToOne(self, "prototype")).getFieldWrapper(issueContainer, self);
  }

  /**
   * Checks read access for the user returned by the currentUser bean, using the two-argument form.
   */
  public boolean isReadAccessible(final Entity self) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).isReadAccessible(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get(), self);
  }

  /**
   * Project-level read check: the field must be among the user's permitted fields for
   * UNSORTED_READ_WITH_REMOVED.
   */
  public boolean isReadAccessible(final Entity user, final Entity self) {
    return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED, user), self);
  }

  public boolean isWriteAccessible(final Entity self) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).isWriteAccessibleForUser(((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get(), self);
  }

  /**
   * The field is writable only when canBeEdited finds no unfinished user-action job for it or its
   * prototype, and it is in the user's permitted set for UNSORTED_WRITE_WITH_REMOVED.
   */
  public boolean isWriteAccessibleForUser(final Entity user, final Entity self) {
    return canBeEdited(self) && QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_WRITE_WITH_REMOVED, user), self);
  }

  /**
   * Checks issue-level write access for the user returned by the currentUser bean.
   */
  public boolean isWriteAccessible(final Entity issue, final Entity self) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).isWriteAccessible(issue, ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get(), self);
  }

  /**
   * A field that is not visible in the issue is never writable. Otherwise canBeEdited must hold,
   * and the ternary binds after the ||. If the user reported the issue or the issue is secured,
   * the issue's own access check runs with the prototype's write operation; otherwise the
   * project-level permitted-field set decides.
   */
  public boolean isWriteAccessible(final Entity issue, final Entity forUser, final Entity self) {
    if (!(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).isVisibleInIssue(issue, self))) {
      return false;
    }
    return canBeEdited(self) && (EntityOperations.equals((Entity) AssociationSemantics.getToOne(issue, "reporter"), forUser) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isSecured(issue) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "CustomFieldPrototype")).getWriteOperation((Entity) getPrototype(self)), forUser, issue) : QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User")).getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_WRITE_WITH_REMOVED, forUser), self));
  }

  /**
   * Issue-level read check that mirrors the write check. A null field is logged with the issue id
   * and the user's login, or "<no user>", and access is denied.
   */
  public boolean isReadAccessible(final Entity issue, final Entity user, final Entity self) {
    if (self == null) {
      if (log.isWarnEnabled()) {
        log.warn("Null project field for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]. By user [" + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + "]");
      }
      return false;
    }
    if (!(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).isVisibleInIssue(issue, self))) {
      return false;
    }
    // As in the write check, (reporter or secured) selects the issue-level check. Here it uses the
    // operation of the permission named by the prototype's readPermissionName.
    return EntityOperations.equals((Entity) AssociationSemantics.getToOne(issue, "reporter"), user) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isSecured(issue) ? ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible((Permission.valueOf((String) PrimitiveAssociationSemantics.get((Entity) getPrototype(self), "readPermissionName", String.class, null))).getOperation(), user, issue) : QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED, user), self);
  }

  /**
   * Prefers the prototype held by the active IssueRequestDataHolder, and falls back to the
   * prototype link when no holder is active. Several methods read the link directly instead, such
   * as getOrdinalNoCache, moveValue, getWrapper and getName, so they ignore the request-scoped
   * value.
   */
  public Entity getPrototype(final Entity self) {
    IssueRequestDataHolder requestData = IssueRequestDataHolder.get();
    if (requestData == null) {
      return (Entity) AssociationSemantics.getToOne(self, "prototype");
    }
    return requestData.getCustomFieldPrototype(self);
  }

  /**
   * A field is editable only while the userActionJobContainer reports no unfinished job for the
   * field itself or for its prototype.
   */
  protected boolean canBeEdited(final Entity self) {
    return !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).isThereJobForThisField(self));
  }

  private boolean isThereJobForThisField(final Entity self) {
    return ((UserActionJobContainer) (ServiceLocator.getBean("userActionJobContainer"))).hasNotFinishedJobForEntity(self) || ((UserActionJobContainer) (ServiceLocator.getBean("userActionJobContainer"))).hasNotFinishedJobForEntity((Entity) getPrototype(self));
  }

  /**
   * Throwing form of the same check, with a localized message that names the prototype.
   */
  public void assertCanBeEdited(final Entity self) {
    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).isThereJobForThisField(self)) {
      throw new LocalizedLogicException(new LocalizationObject("ProjectCustomField.Can_t_set_value_to_field_{0}_at_this_moment_Please_try_later", new Object[]{PrimitiveAssociationSemantics.get((Entity) AssociationSemantics.getToOne(self, "prototype"), "name", String.class, null)}));
    }
  }

  /**
   * Creates a field for the given prototype in this field's project through that prototype's type.
   * It then copies canBeEmpty, nullValueText and ordinal from self, and links self's condition
   * entity to the new field as its aggregated condition.
   */
  public Entity clone(final Entity prototype, final Entity self) {
    Entity newField = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField((Entity) AssociationSemantics.getToOne(self, "project"), prototype);
    PrimitiveAssociationSemantics.set(newField, "canBeEmpty", (Comparable) PrimitiveAssociationSemantics.get(self, "canBeEmpty", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(newField, "nullValueText", (Comparable) PrimitiveAssociationSemantics.get(self, "nullValueText", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(newField, "ordinal", (Comparable) PrimitiveAssociationSemantics.get(self, "ordinal", Integer.class, null), Integer.class);
    AggregationAssociationSemantics.setOneToOne(newField, "condition", "parent", (Entity) AssociationSemantics.getToOne(self, "condition"));
    return newField;
  }

  /**
   * An editor registered for this field with the customFieldEditorManager takes precedence.
   * Otherwise the template name comes from the prototype's type.
   */
  public String getEditorTemplateName(final Entity self) {
    CustomFieldEditor cfe = ((CustomFieldEditorManager) (ServiceLocator.getBean("customFieldEditorManager"))).get(self);
    if (cfe != null) {
      return cfe.getEditorTemplateName();
    }
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self), "AbstractCustomFieldPrototype")).getType(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self)).getEditor();
  }

  /**
   * No-op hook that clearValuesSafe calls after resetting the null-value settings and before the
   * flush.
   */
  protected void clearDefaults(final Entity self) {
    // Do nothing
  }

  /**
   * Builds an id from the field's persistent id and its type name; for example, id "45-12" with
   * type name "text" gives "_45-12text".
   */
  public String getTypeDependentId(final Entity self) {
    return "_" + DnqUtils.toPersistentId(self) + ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "AbstractCustomFieldPrototype")).getType((Entity) getPrototype(self)).getName();
  }

  protected boolean shouldSetDefaultValuesForDrafts(final Entity self) {
    return false;
  }

  /**
   * Schedules a job that fills default values into the project's issues that have no value. It
   * runs only for a project that is not new, and only when the field cannot be empty and either is
   * new or has just had canBeEmpty changed. Switching canBeEmpty from true to false on a saved
   * field qualifies; editing only nullValueText does not.
   */
  protected void processDefaultValuesChange(final Entity _self) {
    final Entity self = _self;
    if (EntityOperations.isNew(((Entity) AssociationSemantics.getToOne(self, "project")))) {
      return;
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(self, "canBeEmpty", Boolean.class, null) || (!(EntityOperations.isNew(self)) && !(EntityOperations.hasChanges(((TransientEntity) (self)), "canBeEmpty")))) {
      return;
    }
    // A logged-in user is required because the job is added on that user's behalf.
    final Entity user = ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get();
    if (EntityOperations.equals(user, null)) {
      throw new RuntimeException("Could not start default value changing in issue field " + ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) AssociationSemantics.getToOne(_self, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation((Entity) AssociationSemantics.getToOne(_self, "prototype")) + ", because no logged-in user was found");
    }
    // One-element holder shared by all batches, so preventLooping can compare each batch's first
    // issue with the previous batch's.
    final Entity[] lastFirst = new Entity[1];
    final String description = "Set default value to the issues with null value";
    ((UserActionJobContainer) (ServiceLocator.getBean("userActionJobContainer"))).addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(user, new Runnable() {
      public void run() {
        // Each unit receives a batch size in count and returns how many issues it processed.
        RefactoringUtil.doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
          public Integer invoke(Integer count) {
            final Wrappers._int processed = new Wrappers._int(0);
            // Each batch runs in its own new transaction. It re-reads the prototype and the
            // defaults, stops if there are no defaults, takes at most count issues still without a
            // value, keeps those where the field is visible, and sets the defaults on each.
            _Txn.runNew(new _FunctionTypes._void_P0_E0() {
              public void invoke() {
                final Entity prototype = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getPrototype(self);
                Iterable<Object> values = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getDefaultValues(self);
                if (values == null || Sequence.fromIterable(values).isEmpty()) {
                  return;
                }
                // The query is run again for every batch, so issues filled by an earlier batch no
                // longer match and the next issues come first.
                Iterable<Entity> issuesToProcess = QueryOperations.take(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getIssuesWithoutValues(self), count);
                issuesToProcess = Sequence.fromIterable(issuesToProcess).where(new IWhereFilter<Entity>() {
                  public boolean accept(Entity it) {
                    return isVisibleInIssue(it, self);
                  }
                });
                ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).preventLooping(lastFirst, issuesToProcess, self);
                for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
                  processed.value++;
                  ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getDefaultValues(self), prototype);
                }
              }
            });
            // After the batch, the defaults are re-read in a transient session, which is opened
            // here if none is current. Only a session opened here is committed or aborted. If
            // there are no defaults the unit returns 0 instead of the processed count.
            boolean isNewSession = (DnqUtils.getCurrentTransientSession() == null);
            TransientStoreSession session = DnqUtils.beginTransientSession();
            // wasException is cleared only on the path that returns the processed count, so the
            // early return of 0 also aborts a session opened here.
            boolean wasException = true;
            try {
              Iterable<Object> defaultValues = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).getDefaultValues(self);
              if (defaultValues == null || Sequence.fromIterable(defaultValues).isEmpty()) {
                return 0;
              }
              wasException = false;
              return processed.value;
            } finally {
              if (isNewSession && session.isOpened()) {
                if (wasException) {
                  session.abort();
                } else {
                  session.commit();
                }
              }
            }
          }
        }, description);
      }
    }, description, self);

  }

  /**
   * Marks the field as allowed to be empty and sets "Undefined" as its null text. Setting both
   * together keeps the before-flush check satisfied, and processDefaultValuesChange returns early
   * once canBeEmpty is true. clearDefaults then runs, and the settings are flushed before any
   * values are cleared.
   */
  public void clearValuesSafe(final Entity self) {
    PrimitiveAssociationSemantics.set(self, "canBeEmpty", true, Boolean.class);
    PrimitiveAssociationSemantics.set(self, "nullValueText", "Undefined", String.class);
    clearDefaults(self);
    DnqUtils.getCurrentTransientSession().flush();
    final Entity[] lastFirst = new Entity[1];
    // Label for the unit, naming the prototype and the project's short name.
    final String description = "Set null values for the field " + PrimitiveAssociationSemantics.get((Entity) getPrototype(self), "name", String.class, null) + " in project " + PrimitiveAssociationSemantics.get(((Entity) AssociationSemantics.getToOne(self, "project")), "shortName", String.class, null);
    RefactoringUtil.doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        final Wrappers._int processed = new Wrappers._int(0);
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Cleared issues drop out of getIssuesWithValues, so each batch takes the next count
            // issues from the front. This runs through _Txn.run, whereas the default-filling job
            // uses _Txn.runNew.
            final Iterable<Entity> issuesToProcess = QueryOperations.take(ProjectCustomFieldImpl.this.getIssuesWithValues(self), count);
            ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(self, "ProjectCustomField")).preventLooping(lastFirst, issuesToProcess, self);
            for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
              processed.value++;
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getPrototype(self), "CustomFieldPrototype")).setValues(issue, null, (Entity) getPrototype(self));
            }
          }
        });
        return processed.value;
      }
    }, description);
  }

  /**
   * Compares the first entity of a new batch with the first entity of the previous batch, stored
   * in lastFirst[0]. If they are the same, the query has returned the same front issue as the
   * batch just handled. In that case the store's entity-iterable cache is cleared so later queries
   * are recomputed, and a warning is logged. An empty batch leaves lastFirst unchanged.
   */
  private void preventLooping(Entity[] lastFirst, Iterable<Entity> nextPack, final Entity entity) {
    if ((!(QueryOperations.isEmpty(nextPack)))) {
      Entity nextFirst = QueryOperations.getFirst(nextPack);
      if (EntityOperations.equals(lastFirst[0], nextFirst)) {
        ((PersistentEntityStoreImpl) ((PersistentEntityStore) (ServiceLocator.getBean("persistentEntityStore")))).getEntityIterableCache().clear();
        if (log.isWarnEnabled()) {
          log.warn("This is a message showing workaround for refactoring looping bug on " + nextFirst);
        }
      }
      lastFirst[0] = nextFirst;
    }
  }

  /**
   * The prototype's name presentation is lowercased before it fills the localized pattern, so
   * "Priority" is passed as "priority". The constructor uses the result as the initial
   * nullValueText.
   */
  public static String generateEmptyFieldText(Entity prototype) {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("ProjectCustomField.No_{custom_field_prototype_name}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype).toLowerCase()});
  }

  /**
   * True when CustomFieldPrototypeImpl.getFieldsByTypeForOtherProjects, called with this field's
   * project and prototype type, returns anything.
   */
  public boolean canBeReplacedWithAnotherCustomField(final Entity field) {
    return !(QueryOperations.isEmpty(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototypesToReplaceWith(field)));
  }

  public Iterable<Entity> getPrototypesToReplaceWith(final Entity field) {
    return CustomFieldPrototypeImpl.getFieldsByTypeForOtherProjects((Entity) AssociationSemantics.getToOne(field, "project"), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType((Entity) AssociationSemantics.getToOne(field, "prototype")));
  }

  /**
   * Static factory: fetches the instance that run() registered and calls _constructor with the
   * entity type name.
   */
  public static Entity constructor(Entity project, Entity prototype) {
    return ((ProjectCustomFieldImpl) DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(null, "ProjectCustomField"))._constructor(project, prototype, "ProjectCustomField");
  }

  /**
   * Deletes a field while issue updates and duplicate processing are switched off and a
   * system-apply event marker is added. The flush runs inside the try, so it also happens with
   * these switched off. The finally restores them in reverse order even if deletion fails.
   */
  public static void clearValuesAndDelete(Entity field) {
    try {
      ((EventMarker) (ServiceLocator.getBean("systemApplyEventMarker"))).add();
      IssueImpl.setUpdateEnabled(false);
      IssueImpl.setDuplicatesProcessingEnabled(false);
      doDeleteField(field);
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      IssueImpl.setDuplicatesProcessingEnabled(true);
      IssueImpl.setUpdateEnabled(true);
      ((EventMarker) (ServiceLocator.getBean("systemApplyEventMarker"))).remove();
    }
  }

  /**
   * Clears every issue's value through clearValuesSafe and then removes the entity. It does not
   * set the flags or the marker that clearValuesAndDelete sets.
   */
  public static void doDeleteField(Entity field) {
    ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).clearValuesSafe(field);
    EntityOperations.remove(field);
  }

  /**
   * Only null and "" count as empty, so a single space passes the nullValueText check.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Both names are read from the prototype link directly, ignoring any request-scoped prototype
   * from getPrototype.
   */
  public String getName(final Entity field) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  public String getLocalizedName(final Entity field) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "localizedName", String.class, null);
  }

  /**
   * Registers this instance as the persistent class for the entity type. The DnqUtils lookups by
   * "ProjectCustomField" throughout this class, including constructor(), depend on this
   * registration.
   */
  public void run() {
    DnqUtils.<ProjectCustomFieldImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
