/*
 * Persistent behavior for custom field prototypes: the application-wide definition of a custom
 * field that projects attach as ProjectCustomField instances, with per-issue values read and
 * written through its CustomFieldType. Instance methods take the entity as the trailing _this_
 * argument. Static helpers reach the shared instance registered by run through
 * DnqUtils.getPersistentClassInstance. Creation sets default visibility, a generated id, an
 * ordinal and an empty defaults holder. The before-flush trigger then enforces trimmed, unique,
 * non-predefined names, restricted characters in names, localized names and aliases, and
 * auto-attach limits. Bulk helpers clear values before deletion, or move values between prototypes
 * project by project in flushed chunks of 100 issues while notifying replace handlers.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.smartui.keyword.PredefinedFieldService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class CustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  /**
   * Entity type name under which run registers this instance and with which the static constructor
   * looks it up again.
   */
  private static String __ENTITY_TYPE__ = "CustomFieldPrototype";
  /**
   * Leading part of every id generated by updateId, followed by the field name, an underscore and
   * a number from application metadata.
   */
  public static final String CUSTOM_FIELD_PREFIX = "__CUSTOM_FIELD__";

  /**
   * Characters rejected by isValidName; the trigger applies that check to names, localized names
   * and each alias, and error messages show this string verbatim.
   */
  public static final String RESTRICTED_CHARACTERS = ":</>";
  /**
   * Used only by moveProjectsRaw to report conversion progress at info level.
   */
  protected static Log log = LogFactory.getLog(CustomFieldPrototypeImpl.class);

  /**
   * Registers this object with DnqUtils under the entity type name; the static methods here rely
   * on that registration before they can construct or look up prototypes.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Builds on the abstract prototype constructor and fills in the fields a new prototype needs
   * before its first flush: default visibility on, an id, an ordinal and a type-specific defaults
   * holder.
   */
  protected Entity _constructor(String name, CustomFieldType type, String entityType) {
    Entity _this_ = super._constructor(name, type, entityType);


    Boolean value = true;
    PrimitiveAssociationSemantics.set(_this_, "defaultVisibility", value, Boolean.class);

    // Runs after the super constructor so that the name it reads from the entity is already
    // present for the generated id.
    updateId(_this_);
    // The ordinal is the count of CustomFieldPrototype entities the query returns at this moment,
    // so prototypes created one after another get increasing ordinals.
    PrimitiveAssociationSemantics.set(_this_, "ordinal", QueryOperations.getSize(QueryOperations.queryGetAll("CustomFieldPrototype")), Integer.class);

    /**
     * Creates default values holder for the specified custom field prototype
     */
    AggregationAssociationSemantics.setOneToOne(_this_, "defaults", "prototype", type.createEmptyDefaults());
    return _this_;
  }


  /**
   * Validation run before each flush; any failed rule throws ConstraintsValidationException
   * wrapping a localized UserConstraintValidationException, which aborts the flush.
   */
  public void executeBeforeFlushTrigger(final Entity _this_) {
    super.executeBeforeFlushTrigger(_this_);


    // Trimming, uniqueness and predefined-name checks run only for new entities or when the name
    // changed, so unchanged prototypes do not pay for the query on every flush.
    if (EntityOperations.isNew(_this_) || EntityOperations.hasChanges((TransientEntity) _this_, "name")) {
      // The name is trimmed before the uniqueness query, so " Priority " and "Priority" are
      // treated as the same name.
      PrimitiveAssociationSemantics.set(_this_, "name", trimName((String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null)), String.class);
      // Queries all prototypes with the same name and drops this entity itself, so re-saving a
      // prototype under its own name does not count as a clash.
      boolean nameUnused = QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null)))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity cr) {
          return !EntityOperations.equals(cr, _this_);
        }
      }));
      if (!(nameUnused)) {
        // Every throw in this trigger follows one pattern: a removed entity is not attached to the
        // inner exception, while a live one is passed along so the error refers to it.
        throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Resources.field_with_name_already_exists", new Object[]{PrimitiveAssociationSemantics.get(_this_, "name", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Resources.field_with_name_already_exists", new Object[]{PrimitiveAssociationSemantics.get(_this_, "name", String.class, null)}), (TransientEntity) _this_));
      }
      // A custom field may not take the name of a predefined field; the message comes from
      // getBadNameMessage.
      if (((PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService")).isPredefinedFieldName((String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null))) {
        throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadNameMessage(_this_))) : new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadNameMessage(_this_), (TransientEntity) _this_));
      }
    }
    // Restricted characters are checked on every flush, not only on name changes; a null name
    // passes because StringUtils.containsNone returns true for null.
    if (!CustomFieldPrototypeImpl.isValidName((String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null))) {
      throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadCharMessage(_this_))) : new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadCharMessage(_this_), (TransientEntity) _this_));
    }

    // Localized names are validated only when the current locale is not the default one.
    if (!(((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale())) {
      // Built once and reused by every uniqueness query below so that this prototype never
      // collides with itself.
      Iterable<Entity> allPrototypesExceptThis = QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldPrototype"), QueryOperations.singleton(_this_));
      if (EntityOperations.hasChanges((TransientEntity) _this_, "localizedName")) {
        // Trimmed before checking, like the name; an empty or null result skips all localized-name
        // checks, so clearing a localized name is always accepted here.
        PrimitiveAssociationSemantics.set(_this_, "localizedName", trimLocalizedName((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null)), String.class);
        if (isNotEmpty((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null))) {

          if (((PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService")).isPredefinedFieldName((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null))) {
            throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadNameMessage(_this_))) : new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadNameMessage(_this_), (TransientEntity) _this_));
          }
          if (!isValidName((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null))) {
            throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadCharMessage(_this_))) : new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getBadCharMessage(_this_), (TransientEntity) _this_));
          }

          // A localized name must not equal any other prototype's name; for example, localizedName
          // "State" on one field fails if another field is named "State".
          boolean nameUnusedAsName = QueryOperations.isEmpty(QueryOperations.query(allPrototypesExceptThis, "CustomFieldPrototype", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null))));
          if (!(nameUnusedAsName)) {
            throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getUniqueMessage((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null), _this_))) : new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getUniqueMessage((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null), _this_), (TransientEntity) _this_));
          }
          // A localized name must also differ from every other prototype's localized name.
          boolean nameUnusedAsLocalizedName = QueryOperations.isEmpty(QueryOperations.query(allPrototypesExceptThis, "CustomFieldPrototype", new PropertyEqual("localizedName", (String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null))));
          if (!(nameUnusedAsLocalizedName)) {
            throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getUniqueMessage((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null), _this_))) : new ConstraintsValidationException(new UserConstraintValidationException(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getUniqueMessage((String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null), _this_), (TransientEntity) _this_));
          }
        }
      }

      // The reverse direction: a changed name must not equal another prototype's localized name,
      // which the checks above on this entity's own localizedName do not cover.
      if (EntityOperations.hasChanges((TransientEntity) _this_, "name")) {
        boolean nameUnusedAsLocalizedName = QueryOperations.isEmpty(QueryOperations.query(allPrototypesExceptThis, "CustomFieldPrototype", new PropertyEqual("localizedName", (String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null))));
        if (!(nameUnusedAsLocalizedName)) {
          throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.You_can_t_use_name_{0}_because_it_s_used_in_other_custom_field_as_localized_name", new Object[]{PrimitiveAssociationSemantics.get(_this_, "name", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.You_can_t_use_name_{0}_because_it_s_used_in_other_custom_field_as_localized_name", new Object[]{PrimitiveAssociationSemantics.get(_this_, "name", String.class, null)}), (TransientEntity) _this_));
        }
      }
    }

    // The raw aliases string is split by AliasTokenizer and each resulting alias must avoid
    // RESTRICTED_CHARACTERS; the error names both the characters and the offending alias.
    Iterable<String> aliases = new AliasTokenizer((String) PrimitiveAssociationSemantics.get(_this_, "aliases", String.class, null));
    for (final String alias : Sequence.fromIterable(aliases)) {
      if (!isValidName(alias)) {
        throw EntityOperations.isRemoved(_this_) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.Character_{0}_is_not_allowed_in_a_field_alias_{1}", new Object[]{RESTRICTED_CHARACTERS, alias}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.Character_{0}_is_not_allowed_in_a_field_alias_{1}", new Object[]{RESTRICTED_CHARACTERS, alias}), (TransientEntity) _this_));
      }
    }

    /**
     * Validates auto attached issues limitations
     */
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "autoAttached", Boolean.class, false)) {
      // For auto-attached prototypes the field type validates the defaults holder; the
      // autoAttached read defaults to false when unset.
      getType(_this_).checkAutoAttachedConstraints(AssociationSemantics.getToOne(_this_, "defaults"));
    }

  }

  /**
   * @return type name
   */
  public String getTypeName(Entity _this_) {
    // Resolves the field type through the registered AbstractCustomFieldPrototype instance and
    // returns its name.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "AbstractCustomFieldPrototype")).getType(_this_).getName();
  }

  /**
   * @return custom field name with appended identifier in square brackets
   */
  public String getNameWithId(Entity _this_) {
    // For a name "Priority" with id "__CUSTOM_FIELD__Priority_7" this gives
    // "Priority[__CUSTOM_FIELD__Priority_7]".
    return new StringBuilder((String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null)).append("[").append(getId(_this_)).append("]").toString();
  }

  public Iterable<FieldAlias> getAliases(final int index, Entity _this_) {
    // The index is passed straight to AliasTokenizer.toFieldAliases together with the tokenized
    // aliases string.
    return new AliasTokenizer((String) PrimitiveAssociationSemantics.get(_this_, "aliases", String.class, null)).toFieldAliases(index);
  }

  public boolean isPrivate(Entity _this_) {
    // Private means either the read permission is PRIVATE_READ_ISSUE or the write permission is
    // PRIVATE_UPDATE_ISSUE; filterPrivate applies the same rule as a query.
    return Permission.PRIVATE_READ_ISSUE.name().equals(PrimitiveAssociationSemantics.get(_this_, "readPermissionName", String.class, null)) || Permission.PRIVATE_UPDATE_ISSUE.name().equals(PrimitiveAssociationSemantics.get(_this_, "writePermissionName", String.class, null));
  }

  /**
   * @return ProjectCustomField associated with the custom field prototype in a particular project
   */
  @Nullable
  public Entity getProjectCustomField(Entity project, final Entity _this_) {
    // Returns null when the prototype is not attached to the project.
    return QueryOperations.getFirst(QueryOperations.query(null, "ProjectCustomField", new And(new LinkEqual("prototype", _this_), new LinkEqual("project", project))));
  }

  /**
   * Checks if the custom field prototype is enabled for the specified issue
   */
  @Nullable
  public boolean isEnabledFor(Entity issue, final Entity _this_) {
    // Searches only this prototype's own instances for one in the issue's project, then defers
    // visibility to that project field; a prototype not attached to the project yields false.
    Entity projectField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(_this_, "instances"), "ProjectCustomField", new LinkEqual("project", AssociationSemantics.getToOne(issue, "project"))));
    if (EntityOperations.equals(projectField, null)) {
      return false;
    }
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).isVisibleInIssue(issue, projectField);
  }

  /**
   * @return existing or newly created project custom field
   */
  public Entity findOrCreateProjectCustomField(Entity project, Entity _this_) {
    // The field type decides how the project field is found or created.
    return getType(_this_).getProjectCustomField(project, _this_);
  }

  public Iterable<Entity> getProjects(Entity _this_) {
    // Distinct projects reached through this prototype's project field instances.
    return QueryOperations.selectDistinct(AssociationSemantics.getToMany(_this_, "instances"), "project");
  }

  /**
   * Returns projects in which the custom field is used and which are accessible by the specified user
   */
  public Iterable<Entity> getAccessibleProjects(Entity user, boolean readPermission, Entity _this_) {
    // readPermission chooses between the read and write permission names stored on the prototype;
    // Permission.valueOf throws if the stored name is not a Permission constant.
    return QueryOperations.intersect(getProjects(_this_), ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(user, Permission.valueOf(readPermission ? (String) PrimitiveAssociationSemantics.get(_this_, "readPermissionName", String.class, null) : (String) PrimitiveAssociationSemantics.get(_this_, "writePermissionName", String.class, null)), false));
  }


  /**
   * @return true if the current user may edit the custom field prototype
   */
  public boolean isEditAccessible(Entity _this_) {
    // Auto-attached prototypes need application-level admin update permission from the current
    // user.
    if ((Boolean) PrimitiveAssociationSemantics.get(_this_, "autoAttached", Boolean.class, null)) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    } else {
      // Otherwise only projects that are not archived are considered.
      Iterable<Entity> usedInProjects = QueryOperations.query(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "CustomFieldPrototype")).getProjects(_this_), "Project", new UnaryNot(new PropertyEqual("archived", true)));
      // Editable when no remaining project lacks UPDATE_PROJECT for the current user, so a
      // prototype used in no active project is editable.
      return QueryOperations.isEmpty(Sequence.fromIterable(usedInProjects).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_PROJECT, it, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
        }
      }));
    }
  }

  public void setValue(Entity issue, final Object value, Entity _this_) {
    // All value accessors below pass issue, prototype and value straight to the field type, which
    // owns storage and conversion.
    getType(_this_).setValue(issue, _this_, value);

  }

  public void setValues(Entity issue, final Iterable<Object> values, Entity _this_) {

    getType(_this_).setValues(issue, _this_, values);
  }

  public void addValue(Entity issue, final Object value, Entity _this_) {

    getType(_this_).addValue(issue, _this_, value);
  }

  public void removeValue(Entity issue, final Object value, Entity _this_) {

    getType(_this_).removeValue(issue, _this_, value);
  }

  public Object getValue(Entity issue, Entity _this_) {
    return getType(_this_).getValue(issue, _this_);
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> filterIssues, Object value, Entity _this_) {
    // The field type narrows the given issues to those matching the value for this prototype.
    return getType(_this_).filterIssues(filterIssues, _this_, value);
  }

  /**
   * Generates system id for custom field prototype
   */
  public void updateId(Entity _this_) {
    // An existing id is kept, so calling this again after a rename does not change it.
    if (PrimitiveAssociationSemantics.get(_this_, "id", String.class, null) == null) {
      // For name "Priority" and a custom field number of 7 the id becomes
      // "__CUSTOM_FIELD__Priority_7".
      PrimitiveAssociationSemantics.set(_this_, "id", CustomFieldPrototypeImpl.CUSTOM_FIELD_PREFIX + (String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null) + "_" + ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getCustomFieldNumber((Entity) ServiceLocator.getBean("applicationMetaData")), String.class);
    }
  }

  /**
   * Checks if the custom field prototype is used and accessible in any of the specified projects
   */
  public boolean isAccessibleIn(Iterable<Entity> addedProjects, Entity byUser, boolean readAccess, Entity _this_) {
    // Same project set as getProjects, computed inline.
    Iterable<Entity> fieldProjects = QueryOperations.selectDistinct(AssociationSemantics.getToMany(_this_, "instances"), "project");
    Iterable<Entity> accessibleProjects = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(byUser, Permission.valueOf(readAccess ? (String) PrimitiveAssociationSemantics.get(_this_, "readPermissionName", String.class, null) : (String) PrimitiveAssociationSemantics.get(_this_, "writePermissionName", String.class, null)), false);
    // True only if at least one project is in all three sets: the given projects, the projects
    // using this field, and the projects where the user holds the chosen permission.
    return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.intersect(addedProjects, fieldProjects), accessibleProjects)));
  }

  public Operation getWriteOperation(Entity _this_) {
    // Enum.valueOf throws if writePermissionName is null or not a Permission constant.
    return Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(_this_, "writePermissionName", String.class, null)).getOperation();
  }

  public boolean isMultivalue(Entity _this_) {
    // Whether the field holds several values is decided by its type.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(_this_, "AbstractCustomFieldPrototype")).getType(_this_).isMultiValue();
  }

  public void changeType(final CustomFieldType type, Entity _this_) {
    // Removal from prefix trees and unregistering happen before typeName is overwritten;
    // registration and insertion happen after, so they see the new type name.
    getType(_this_).removeFieldFromPrefixTrees(_this_);
    getType(_this_).unregisterAssocation(_this_);
    // The type's stored name comes from the custom types manager rather than from the type object.
    PrimitiveAssociationSemantics.set(_this_, "typeName", ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypeName(type), String.class);
    getType(_this_).registerAssociation(_this_);
    getType(_this_).addFieldToPrefixTrees(_this_);
  }


  private String getBadNameMessage(Entity _this_) {
    // Shows the localized name when one is set, otherwise the name, even when the check that
    // failed was on the name.
    String name = (PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null) == null) ? (String) PrimitiveAssociationSemantics.get(_this_, "name", String.class, null) : (String) PrimitiveAssociationSemantics.get(_this_, "localizedName", String.class, null);
    return (String) ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.You_can_t_use_name_{0}_for_custom_field_as_it_is_already_used_for_predefined_field", new Object[]{name});
  }

  private String getBadCharMessage(Entity _this_) {
    // The message lists the whole RESTRICTED_CHARACTERS string, not the offending character.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.Character_{0}_is_not_allowed_in_a_field_name", new Object[]{CustomFieldPrototypeImpl.RESTRICTED_CHARACTERS});
  }

  private String getUniqueMessage(String name, Entity _this_) {
    // Used for both localized-name clashes, with another field's name and with another field's
    // localized name.
    return (String) ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldPrototype.Localized_name_{0}_should_be_unique", new Object[]{name});
  }


  /**
   * Goes through the instance registered by run, so the registration must have happened before any
   * prototype is constructed.
   */
  public static Entity constructor(String name, CustomFieldType type) {
    Entity result = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, type, __ENTITY_TYPE__);
    return result;
  }


  /**
   * Filters the specified custom field prototypes by type
   */
  public static Iterable<Entity> filterByType(Iterable<Entity> customFieldPrototypes, final CustomFieldType type) {
    // Matches on the manager's name for the type, the same value changeType stores in typeName.
    String typeName = ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypeName(type);
    return QueryOperations.query(customFieldPrototypes, "CustomFieldPrototype", new PropertyEqual("typeName", typeName));
  }

  /**
   * Selects custom field prototypes used in the specified project by type
   */
  public static Iterable<Entity> getFieldsByTypeForProject(Entity project, final CustomFieldType fieldType) {
    String typeName = ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypeName(fieldType);
    // Finds the project's ProjectCustomField entities whose prototype has the given type name,
    // then keeps each prototype once.
    return QueryOperations.selectDistinct(QueryOperations.query(null, "ProjectCustomField", new And(new LinkEqual("project", project), new LinksEqualDecorator("prototype", new PropertyEqual("typeName", typeName), "CustomFieldPrototype"))), "prototype");
  }

  /**
   * Selects custom field prototypes not used in the specified project by type
   */
  public static Iterable<Entity> getFieldsByTypeForOtherProjects(Entity project, final CustomFieldType fieldType) {
    String typeName = ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypeName(fieldType);
    // All prototypes of the type minus those attached to the project, so prototypes used by no
    // project at all are included.
    return QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("typeName", typeName)), QueryOperations.selectDistinct(AssociationSemantics.getToMany(project, "fields"), "prototype"));
  }


  /**
   * Compares two different values of a custom field
   *
   * @param value1 first value holder
   * @param value2 second value holder
   */
  public static boolean equals(Object value1, Object value2) {
    boolean result = false;
    // An Iterable compared with a non-Iterable is never equal.
    if (value1 instanceof Iterable || value2 instanceof Iterable) {
      if (value1 instanceof Iterable && value2 instanceof Iterable) {
        Iterable<Entity> todo = (Iterable<Entity>) value1;
        Iterable<Entity> done = (Iterable<Entity>) value2;
        // Two collections are equal when nothing in the first is missing from the second and both
        // have the same size; for example, [a, b] and [b, a] are equal, while [a] and [a, b] are
        // not.
        result = (QueryOperations.isEmpty(QueryOperations.exclude(todo, done)) && QueryOperations.getSize(todo) == QueryOperations.getSize(done));
      } else {
        result = false;
      }
    } else if (value1 instanceof Entity) {
      // Entities are compared through EntityOperations.equals rather than Object.equals.
      result = EntityOperations.equals((Entity) value1, value2);
    } else {
      // ObjectUtils.equals treats two nulls as equal and a single null as unequal.
      result = ObjectUtils.equals(value1, value2);
    }
    return result;
  }

  /**
   * Removes all custom fields values and deletes custom field prototype
   */
  public static void clearValuesAndDelete(final Entity prototype) {
    // While values are cleared, this thread is ignored by the rule engine, a system event marker
    // is set, and issue updates and duplicate processing are off.
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).add();
      // The finally block turns the two issue flags back on and undoes the marker and rule-engine
      // ignore in reverse order, even if clearing or flushing fails.
      IssueImpl.setUpdateEnabled(false);
      IssueImpl.setDuplicatesProcessingEnabled(false);
      // The instances are collected into a list before visiting, so the visit walks a fixed set
      // while each project field's values are cleared.
      Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).toListSequence().<Entity>visitAll(new IVisitor<Entity>() {
        public void visit(Entity pcf) {
          ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).clearValuesSafe(pcf);
        }
      });
      // The prototype is removed only after all project field values are cleared, and the flush
      // happens while the guards above are still active.
      CustomFieldPrototypeImpl.remove(prototype);
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      IssueImpl.setDuplicatesProcessingEnabled(true);
      IssueImpl.setUpdateEnabled(true);
      ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).remove();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  /**
   * Records the prototype as removed and deletes it
   */
  public static void remove(final Entity prototype) {
    // The removal record is built while the prototype still exists, then the prototype itself is
    // removed.
    RemovedCustomFieldPrototypeImpl.constructor(prototype);
    EntityOperations.remove(prototype);
  }

  /**
   * Moves all values from one custom field of specified projects to another
   *
   * @param projects projects, that should be processed
   * @param from     custom field to move from
   * @param to       custom field to move to
   */
  public static void moveProjectsRaw(Iterable<Entity> projects, final Entity from, final Entity to, _FunctionTypes._return_P1_E0<? extends Iterable<Object>, ? super Iterable<Object>> convertValues) {

    // Issues are converted in chunks of this size with a flush after each chunk.
    final int chunkSize = 100;

    for (Entity p : Sequence.fromIterable(projects)) {
      // The project's existing field for the source prototype.
      final Entity oldProjectField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(p, "fields"), "ProjectCustomField", new LinkEqual("prototype", from)));

      // The clone becomes the project's field for the target prototype.
      final Entity newField = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(oldProjectField, "ProjectCustomField")).clone(to, oldProjectField);


      // The original canBeEmpty is saved here and restored once all issues of the project are
      // converted.
      final boolean canBeEmpty = (Boolean) PrimitiveAssociationSemantics.get(newField, "canBeEmpty", Boolean.class, null);

      // Held at true for the whole conversion of this project.
      PrimitiveAssociationSemantics.set(newField, "canBeEmpty", true, Boolean.class);

      // Each replace handler sees the old and new project fields while the old one still exists.
      ListSequence.fromList(((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers()).<CustomFieldReplaceHandler>visitAll(new IVisitor<CustomFieldReplaceHandler>() {
        public void visit(CustomFieldReplaceHandler h) {
          h.processReplace(oldProjectField, newField);
        }
      });

      // The old field is detached from its project before removal, and the session is flushed
      // before issues are touched.
      AggregationAssociationSemantics.setManyToOne(null, "fields", "project", oldProjectField);
      EntityOperations.remove(oldProjectField);
      DnqUtils.getCurrentTransientSession().flush();


      boolean goOn = true;
      int start = 0;
      while (goOn) {
        goOn = false;
        // The take count reduces to chunkSize; start counts converted issues, so the first pass
        // takes issues 0 to 99, the next skips 100, and the loop stops after a pass that finds no
        // issue.
        for (Entity i : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(p, "issues"), start), start + chunkSize - start))) {
          goOn = true;
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(to, "CustomFieldPrototype")).setValues(i, (Iterable<Object>) ((_FunctionTypes._return_P1_E0<? extends Iterable<Object>, ? super Iterable<Object>>) convertValues).invoke(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "AbstractCustomFieldPrototype")).getValues(i, from)), to);
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "CustomFieldPrototype")).setValue(i, null, from);
          start++;
        }
        DnqUtils.getCurrentTransientSession().flush();
        if (log.isInfoEnabled()) {
          // start is cumulative, so each line reports the total converted so far in this project;
          // a missing project name falls back to IssueFolderImpl.getNullName.
          log.info("Converted " + start + " issues from project " + (String) PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName()));
        }
      }


      PrimitiveAssociationSemantics.set(newField, "canBeEmpty", canBeEmpty, Boolean.class);

    }
    // Multi-project handlers run once, after every project has been processed.
    ListSequence.fromList(((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getMultiProjectHandlers()).<CustomFieldMultiProjectReplaceHandler>visitAll(new IVisitor<CustomFieldMultiProjectReplaceHandler>() {
      public void visit(CustomFieldMultiProjectReplaceHandler h) {
        h.handleReplace(from, to, projects);
      }
    });
  }

  public static Entity findPrototype(String name) {
    // First prototype with exactly this name, or null.
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)));
  }

  public static Entity findByNameOrLocalizedName(String name) {
    // A match on the name wins; the localized name is tried only when no prototype has that name.
    Entity field = CustomFieldPrototypeImpl.findPrototype(name);
    if (!(EntityOperations.equals(field, null))) {
      return field;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("localizedName", name)));
  }


  public static Entity findByImportId(String importId) {
    // The import id is matched against the jiraId property.
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("jiraId", importId)));
  }

  public static Entity create(final String name, final String typeVisibleName) {
    // Picks the first registered type whose getName equals typeVisibleName exactly.
    CustomFieldType type = (CustomFieldType) ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).findFirst(new IWhereFilter<CustomFieldType>() {
      public boolean accept(final CustomFieldType type) {
        return equalsNullSafe(type.getName(), typeVisibleName);
      }
    });
    if (type == null) {
      // An unknown type name fails at once instead of creating a prototype without a type.
      throw new IllegalArgumentException("No custom field type found with name " + typeVisibleName);
    }
    return constructor(name, type);
  }


  public static Entity findProjectCustomField(Entity project, String prototypeId) {
    // Matches the project field by the prototype's generated id and the project; returns null when
    // there is none.
    return QueryOperations.getFirst(QueryOperations.query(null, "ProjectCustomField", new And(new LinksEqualDecorator("prototype", new PropertyEqual("id", prototypeId), "CustomFieldPrototype"), new LinkEqual("project", project))));
  }


  /**
   * @return the specified source with only private fields
   */
  public static Iterable<Entity> filterPrivate(Iterable<Entity> source) {
    return QueryOperations.query(source, "CustomFieldPrototype", new Or(new PropertyEqual("readPermissionName", Permission.PRIVATE_READ_ISSUE.name()), new PropertyEqual("writePermissionName", Permission.PRIVATE_UPDATE_ISSUE.name())));
  }


  public static boolean isValidName(String fieldName) {
    // True when the name contains none of RESTRICTED_CHARACTERS; null and empty strings pass.
    return StringUtils.containsNone(fieldName, RESTRICTED_CHARACTERS);
  }

  /**
   * Filters out custom fields, which are not available in all the specified projects
   */
  public static Iterable<Entity> filterFieldsAccessibleInAllProjects(Iterable<Entity> allFields, final Iterable<Entity> primaryProjects) {
    // Keeps a field only if, for each primary project, one of the field's instances belongs to
    // that project.
    return Sequence.fromIterable(allFields).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity f) {
        return Sequence.fromIterable(primaryProjects).all(new IWhereFilter<Entity>() {
          public boolean accept(Entity project) {
            return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(f, "instances"), "ProjectCustomField", new LinkEqual("project", project))));
          }
        });
      }
    });
  }

  /**
   * @param id identifier of the prototype
   * @return prototype, matching the specified identifier
   */
  public static Entity findById(String id) {
    // Looks up by the generated id from updateId, not by name.
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("id", id)));
  }

  public static String trimName(String name) {
    // Null stays null; other values lose leading and trailing whitespace.
    return (name == null) ? null : name.trim();
  }

  public static String trimLocalizedName(String localizedName) {
    return (localizedName == null) ? null : localizedName.trim();
  }

  public static boolean isNotEmpty(String text) {
    // Null and "" are empty; a string of spaces is not, which is why localized names are trimmed
    // before this check.
    return text != null && (text.length() > 0);
  }

  private static boolean equalsNullSafe(Object val1, Object val2) {
    // Two nulls are equal; a null and a non-null value are not.
    return val1 != null ? val1.equals(val2) : val1 == val2;
  }

}
