/*
 * Defines the persistent behaviour of issue link type entities of type "IssueLinkPrototype".
 * Creation draws a numeric id from the application metadata and derives two association names from
 * it. A before-flush trigger trims names and validates them: protected types, restricted
 * characters, clashes with predefined field names, required names, and uniqueness against every
 * other link type. link and unlink then use the stored association names to connect or disconnect
 * two issues. Most calls reach behaviour through the single persistent class instance that run()
 * registers with DnqUtils, so run() must execute before the static constructors or lookups are
 * used.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.keyword.PredefinedFieldService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.LocalizationService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every method takes the link type entity as a parameter instead of keeping per-entity state, so
 * one registered instance serves all link types.
 */
public class IssueLinkPrototypeImpl extends AbstractIssueLinkPrototypeImpl {

  /**
   * Passed as the forbidden character set when outward, inward and localized role names are
   * checked before flush.
   */
  public static final String RESTRICTED_CHARS = ":";
  /**
   * Prefix of every generated association name; with id 12, the outward association is "$l12s" and
   * the inward one "$l12t".
   */
  public static final String ISSUE_LINK = "$l";
  public static final String SOURCE_TO_TARGET = "s";
  public static final String TARGET_TO_SOURCE = "t";

  /**
   * Registers this object as the instance DnqUtils returns for the entity type; the static
   * constructor() overloads look it up, so they depend on this call.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(IssueLinkPrototypeImpl.__ENTITY_TYPE__, this);
  }

  /**
   * Each new link type takes the next link id from the ApplicationMetaData bean and builds both
   * association names from that id alone. Distinct ids therefore give distinct association names;
   * for example, id 5 yields "$l5t" for targetToSource and "$l5s" for sourceToTarget.
   */
  protected Entity _constructor(String _entityType_) {
    Entity issueLinkPrototype = super._constructor(_entityType_);
    long id = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getNextLinkId(((Entity) ServiceLocator.getBean("applicationMetaData")));
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "id", Long.valueOf(id), Long.class);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "targetToSourceAssociationName", ISSUE_LINK + id + TARGET_TO_SOURCE, String.class);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "sourceToTargetAssociationName", ISSUE_LINK + id + SOURCE_TO_TARGET, String.class);
    return issueLinkPrototype;
  }

  /**
   * Delegates to the one-argument form first, so the id and association names exist before the
   * names and flags are set; outward maps to sourceToTarget and inward to targetToSource.
   */
  protected Entity _constructor(String name, String outward, String inward, boolean directed, boolean aggregation, String _entityType_) {
    Entity issueLinkPrototype = _constructor(_entityType_);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "name", name, String.class);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "sourceToTarget", outward, String.class);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "targetToSource", inward, String.class);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "directed", Boolean.valueOf(directed), Boolean.class);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "aggregation", Boolean.valueOf(aggregation), Boolean.class);
    return issueLinkPrototype;
  }

  /**
   * The inward name (targetToSource) is reported as required only when the link type is directed;
   * every other property is reported as optional here.
   */
  public boolean isPropertyRequired(String propName, Entity entity) {
    if (propName.equals("targetToSource")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "directed", Boolean.class, null);
    }
    return false;
  }

  /**
   * Deletion is refused for the protected types, judged by the name before pending changes; the
   * message is localized with that old name. Other types fall through to the base destructor.
   */
  public void destructor(Entity issueLinkPrototype) {
    if (isProtectedFromEdit(issueLinkPrototype)) {
      String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Can_t_delete_{link_name}", PrimitiveAssociationSemantics.getOldValue(((TransientEntity) issueLinkPrototype), "name", String.class, null));
      throw new ConstraintsValidationException(new DataIntegrityViolationException(message, message, issueLinkPrototype) {});
    } else {
      super.destructor(issueLinkPrototype);
    }
  }

  /**
   * Trims, then validates, the entity before it is flushed; the first failing check throws
   * ConstraintsValidationException and ends the trigger.
   */
  public void executeBeforeFlushTrigger(Entity issueLinkPrototype) {
    super.executeBeforeFlushTrigger(issueLinkPrototype);
    // The name is trimmed before any check, so "  Relates " is compared and stored as "Relates".
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "name", trimName((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null)), String.class);
    // Protection is judged on the old name, so renaming "Subtask" to something else is still
    // caught here.
    if (isProtectedFromEdit(issueLinkPrototype)) {
      DataIntegrityViolationException invalid = null;
      String message = "Can't rename or change direction type of " + (String) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) issueLinkPrototype), "name", String.class, null);
      // A change of direction or aggregation is recorded as an entity-level violation.
      if (EntityOperations.hasChanges(((TransientEntity) issueLinkPrototype), "directed") || EntityOperations.hasChanges(((TransientEntity) issueLinkPrototype), "aggregation")) {
        invalid = new DataIntegrityViolationException(message, message, issueLinkPrototype) {};
      }
      // Assigned after the direction check, so when the name also changed, this property-level
      // error is the one thrown.
      if (EntityOperations.hasChanges(((TransientEntity) issueLinkPrototype), "name")) {
        invalid = new SimplePropertyValidationException(message, message, ((TransientEntity) issueLinkPrototype), "name");
      }
      if (invalid != null) {
        throw new ConstraintsValidationException(invalid);
      }
    }
    // Name must not contain characters forbidden in paths; the localized field label goes into the
    // error.
    Constraints.assertNoForbiddenPathChars(issueLinkPrototype, "name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.name"));
    // Outward and inward names are trimmed before the restricted-character and predefined-name
    // checks, so surrounding spaces never reach them.
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "sourceToTarget", trimOutwardName((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null)), String.class);
    PrimitiveAssociationSemantics.set(issueLinkPrototype, "targetToSource", trimInwardName((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null)), String.class);
    Constraints.assertNoBadChars(issueLinkPrototype, "sourceToTarget", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), RESTRICTED_CHARS);
    Constraints.assertNoBadChars(issueLinkPrototype, "targetToSource", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), RESTRICTED_CHARS);
    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null), issueLinkPrototype);
    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null), issueLinkPrototype);
    // After trimming, a null outward or inward name stops the flush, whether or not the type is
    // directed.
    if (PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null) == null || PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null) == null) {
      // The same pattern recurs below: for a removed entity the exception carries only the
      // message, otherwise it is attached to the entity as well.
      throw EntityOperations.isRemoved(issueLinkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Outward_and_inward_names_are_both_required"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Outward_and_inward_names_are_both_required"), ((TransientEntity) issueLinkPrototype)));
    }
    // Localized names are validated only while the current locale is not the default one.
    if (!((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale()) {
      // Only supplied link types, whose name matches a supplied link's default-locale name, carry
      // localized names worth checking.
      if (((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).isTranslatableLink(issueLinkPrototype)) {
        // Localized role names are trimmed and then held to the same restricted-character and
        // predefined-name rules as the raw ones.
        PrimitiveAssociationSemantics.set(issueLinkPrototype, "localizedSourceToTarget", trimLocalizedOutwardName((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedSourceToTarget", String.class, null)), String.class);
        PrimitiveAssociationSemantics.set(issueLinkPrototype, "localizedTargetToSource", trimLocalizedInwardName((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedTargetToSource", String.class, null)), String.class);
        Constraints.assertNoBadChars(issueLinkPrototype, "localizedSourceToTarget", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), RESTRICTED_CHARS);
        Constraints.assertNoBadChars(issueLinkPrototype, "localizedTargetToSource", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), RESTRICTED_CHARS);
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name"), (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedSourceToTarget", String.class, null), issueLinkPrototype);
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).checkNameIsNotPredefinedFieldName(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name"), (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedTargetToSource", String.class, null), issueLinkPrototype);
        // The localized display name is trimmed but gets no character checks.
        PrimitiveAssociationSemantics.set(issueLinkPrototype, "localizedName", trimLocalizedName((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedName", String.class, null)), String.class);
        // For directed supplied types, an empty inward presentation, localized or raw, is
        // rejected.
        if ((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) {
          if (isEmpty(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getTargetToSourcePresentation(issueLinkPrototype))) {
            throw EntityOperations.isRemoved(issueLinkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name_is_required"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name_is_required"), ((TransientEntity) issueLinkPrototype)));
          }
        }
      }
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).checkNameIsUnique(issueLinkPrototype);
    }
    // Directed links need distinct role presentations ignoring case, so "blocks" and "Blocks"
    // together are rejected; undirected links skip this check.
    if (((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) && ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getSourceToTargetPresentation(issueLinkPrototype).equalsIgnoreCase(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getTargetToSourcePresentation(issueLinkPrototype))) {
      throw EntityOperations.isRemoved(issueLinkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.inward_and_outward_names_should_be_different_for_directed_links"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.inward_and_outward_names_should_be_different_for_directed_links"), ((TransientEntity) issueLinkPrototype)));
    }
    // Runs last, after every name has been trimmed and validated.
    checkInwardAndOutwardNamesAreUnique(issueLinkPrototype);
  }

  /**
   * Collects the raw name and the name presentation of every other link type, with duplicates
   * removed, then rejects this entity if its raw name or its presentation is among them. The
   * comparison is case-sensitive. Example: if another type has name "Depend" and localizedName
   * "Dépend", a new type whose localizedName is "Dépend" fails.
   */
  private void checkNameIsUnique(final Entity issueLinkPrototype) {
    Iterable<String> names = Sequence.fromIterable(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.exclude(QueryOperations.queryGetAll("IssueLinkPrototype"), QueryOperations.singleton(issueLinkPrototype)))).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(Entity ilt) {
        return SetSequence.fromSetAndArray(new HashSet<String>(), ((String) PrimitiveAssociationSemantics.get(ilt, "name", String.class, null)), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).getNamePresentation(ilt));
      }
    })).distinct();
    if (Sequence.fromIterable(names).contains((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null)) || Sequence.fromIterable(names).contains(getNamePresentation(issueLinkPrototype))) {
      throw EntityOperations.isRemoved(issueLinkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Issue_link_name_must_be_unique_{0}", PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null)))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Issue_link_name_must_be_unique_{0}", PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null)), ((TransientEntity) issueLinkPrototype)));
    }
  }

  /**
   * True when the entity's raw name equals the default-locale name of any SuppliedIssueLink value.
   */
  public boolean isTranslatableLink(Entity issueLinkPrototype) {
    return Sequence.fromIterable(Sequence.fromArray(SuppliedIssueLink.values())).select(new ISelector<SuppliedIssueLink, String>() {
      public String select(SuppliedIssueLink toSelect) {
        return toSelect.getName(LocaleUtil.DEFAULT_LOCALE);
      }
    }).contains((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null));
  }

  /**
   * The three presentation getters share one rule: use the localized value when it is non-null and
   * non-empty, otherwise the raw one.
   */
  public String getNamePresentation(Entity issueLinkPrototype) {
    return (isNotEmptyLocalizedName((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedName", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedName", String.class, null) : (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null));
  }

  public String getSourceToTargetPresentation(Entity issueLinkPrototype) {
    return (isNotEmptyLocalizedOutward((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedSourceToTarget", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedSourceToTarget", String.class, null) : (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null));
  }

  public String getTargetToSourcePresentation(final Entity issueLinkPrototype) {
    return (isNotEmptyLocalizedInward((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedTargetToSource", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "localizedTargetToSource", String.class, null) : (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null));
  }

  /**
   * Compares outward names ignoring case against both the raw and presented outward names of every
   * other link type. Inward names are compared the same way only for directed types, since
   * undirected types show the outward name on both sides. Example: an existing outward "Blocks"
   * makes a new outward "blocks" fail after the error is logged.
   */
  private void checkInwardAndOutwardNamesAreUnique(final Entity issueLinkPrototype) {
    // Computed once and reused by both the outward and the inward checks.
    Iterable<Entity> linkTypes = QueryOperations.exclude(QueryOperations.queryGetAll("IssueLinkPrototype"), QueryOperations.singleton(issueLinkPrototype));
    Iterable<String> existingNames = Sequence.fromIterable(linkTypes).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(Entity ilt) {
        return SetSequence.fromSetAndArray(new HashSet<String>(), ((String) PrimitiveAssociationSemantics.get(ilt, "sourceToTarget", String.class, null)).toLowerCase(), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).getSourceToTargetPresentation(ilt).toLowerCase());
      }
    }).distinct();
    if (Sequence.fromIterable(existingNames).contains(getSourceToTargetPresentation(issueLinkPrototype).toLowerCase()) || Sequence.fromIterable(existingNames).contains(((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null)).toLowerCase())) {
      if (log.isErrorEnabled()) {
        log.error("Found duplication of outward link names: " + "\"" + (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null) + "\"" + " in link type " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getComposeId(issueLinkPrototype));
      }
      throw EntityOperations.isRemoved(issueLinkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name_should_be_unique"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Outward_name_should_be_unique"), ((TransientEntity) issueLinkPrototype)));
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) {
      Iterable<String> inwardNames = Sequence.fromIterable(linkTypes).translate(new ITranslator2<Entity, String>() {
        public Iterable<String> translate(Entity ilt) {
          return SetSequence.fromSetAndArray(new HashSet<String>(), ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).getTargetToSourcePresentation(ilt).toLowerCase(), ((String) PrimitiveAssociationSemantics.get(ilt, "targetToSource", String.class, null)).toLowerCase());
        }
      }).distinct();
      if (Sequence.fromIterable(inwardNames).contains(getTargetToSourcePresentation(issueLinkPrototype).toLowerCase()) || Sequence.fromIterable(inwardNames).contains(((String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null)).toLowerCase())) {
        if (log.isErrorEnabled()) {
          log.error("Found duplication of inward link names: " + "\"" + (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null) + "\"" + " in link type " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getComposeId(issueLinkPrototype));
        }
        throw EntityOperations.isRemoved(issueLinkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name_should_be_unique"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype.Inward_name_should_be_unique"), ((TransientEntity) issueLinkPrototype)));
      }
    }
  }

  /**
   * Builds the identifier used in the duplicate-name log lines, for example "{ytId: 3-7, jiraId:
   * 10001}"; the jiraId part is omitted when it is null or empty.
   */
  private String getComposeId(Entity stubLinkPrototype) {
    String ytId = stubLinkPrototype.getId().toString();
    String jiraId = (String) PrimitiveAssociationSemantics.get(stubLinkPrototype, "jiraId", String.class, null);
    return "{ytId: " + ytId + ((jiraId == null || jiraId.length() == 0 ? "" : ", jiraId: " + jiraId)) + "}";
  }

  /**
   * Debug form: name, id in brackets, then outward, an arrow, and inward. A directed
   * non-aggregated type named "Depend" with id 3 gives "Depend[3]:depends on->is required for";
   * aggregation uses "<>->" and undirected types "<->".
   */
  public String getNameWithIdAndRoles(Entity issueLinkPrototype) {
    return ("" + (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null) + "[" + PrimitiveAssociationSemantics.get(issueLinkPrototype, "id", Long.class, null) + "]:" + (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null)) + (((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) ? (((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "aggregation", Boolean.class, null)) ? "<>->" : "->") : "<->") + (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null);
  }

  /**
   * Does nothing when either issue is null or when both are the same entity. Otherwise it may
   * reorder or detach existing links before creating the pair of associations named by this link
   * type.
   */
  public void link(Entity _from, Entity _to, Entity issueLinkPrototype) {
    if (!EntityOperations.equals(_from, null) && !EntityOperations.equals(_to, null)) {
      Entity from = _from;
      Entity to = _to;
      if (EntityOperations.equals(from, to)) {
        return;
      }
      // Undirected pairs are normalised so that swapping the arguments produces the same stored
      // link.
      if (!(Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) {
        // undirected links are always stored from the entity with the smaller id
        if (_from.getId().compareTo(_to.getId()) > 0) {
          from = _to;
          to = _from;
        }
        final Entity t = to;
        // Returns early when from's targetToSource association already holds to, so that link is
        // not created again.
        if (!QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(from, (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSourceAssociationName", String.class, null))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return IssueLinkPrototypeImpl.isSameEntity(it, t);
          }
        }))) {
          return;
        }
      } else {
        if ((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "aggregation", Boolean.class, null)) {
          // an aggregated entity may have only one parent
          Iterable<Entity> parents = AssociationSemantics.getToMany(_to, (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSourceAssociationName", String.class, null));
          for (Entity parent : parents) {
            DirectedAssociationSemantics.removeToMany(parent, (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTargetAssociationName", String.class, null), _to);
          }
          DirectedAssociationSemantics.clearToMany(_to, (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSourceAssociationName", String.class, null));
        }
      }
      // Creates both directions in one call: from gets to under the outward association name and
      // to gets from under the inward one.
      UndirectedAssociationSemantics.createManyToMany(from, (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTargetAssociationName", String.class, null), (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSourceAssociationName", String.class, null), to);
    }
  }

  /**
   * Removes the from-to pair; for undirected types it also removes to-from, because link may have
   * stored the pair with the arguments swapped to put the smaller id first.
   */
  public void unlink(Entity _from, Entity _to, Entity issueLinkPrototype) {
    UndirectedAssociationSemantics.removeManyToMany(_from, (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTargetAssociationName", String.class, null), (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSourceAssociationName", String.class, null), _to);
    if (!(Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) {
      UndirectedAssociationSemantics.removeManyToMany(_to, (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTargetAssociationName", String.class, null), (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSourceAssociationName", String.class, null), _from);
    }
  }

  /**
   * Only the inward side of a directed link uses the inward presentation; undirected links return
   * the outward presentation for both sides.
   */
  public String getRoleName(boolean outward, Entity issueLinkPrototype) {
    return (!outward && ((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) ? ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getTargetToSourcePresentation(issueLinkPrototype) : ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getSourceToTargetPresentation(issueLinkPrototype));
  }

  public String getCapitalizedRoleName(boolean outward, Entity issueLinkPrototype) {
    return StringUtils.capitalize(getRoleName(outward, issueLinkPrototype));
  }

  /**
   * Same as the capitalized role name, but built from the raw default-locale names instead of the
   * localized presentations.
   */
  public String getDefaultLocaleCapitalizedRoleName(boolean outward, Entity issueLinkPrototype) {
    return StringUtils.capitalize(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLinkPrototype, "IssueLinkPrototype")).getDefaultLocaleRoleName(outward, issueLinkPrototype));
  }

  public String getInward(Entity issueLinkPrototype) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null);
  }

  public String getOutward(Entity issueLinkPrototype) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null);
  }

  /**
   * Same side selection as getRoleName, but it reads the raw sourceToTarget and targetToSource
   * fields and ignores the localized ones.
   */
  public String getDefaultLocaleRoleName(boolean outward, Entity issueLinkPrototype) {
    return (!outward && ((Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null)) ? (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null) : (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null));
  }

  public DirectedLink getDirectedLink(LinkDirection direction, Entity issueLinkPrototype) {
    return new DirectedLink(issueLinkPrototype, direction);
  }

  /**
   * Counts issues that have at least one link of this type in either direction.
   */
  public long countUsages(Entity issueLinkPrototype) {
    return QueryOperations.getSize(IssueLinkPrototypeUtil.whereHasLinks(QueryOperations.queryGetAll("Issue"), getDirectedLink(LinkDirection.BOTH, issueLinkPrototype)));
  }

  /**
   * Protected when the name before pending changes is exactly "Subtask" or "Duplicate",
   * case-sensitive; a null old name protects nothing.
   */
  public boolean isProtectedFromEdit(Entity issueLinkPrototype) {
    return eqSubtaskName(PrimitiveAssociationSemantics.getOldValue(((TransientEntity) issueLinkPrototype), "name", String.class, null), "Subtask") || eqDuplicateName(PrimitiveAssociationSemantics.getOldValue(((TransientEntity) issueLinkPrototype), "name", String.class, null), "Duplicate");
  }

  /**
   * Throws when toCheck is a predefined field name; the message is "forWhatName: toCheck" followed
   * by the localized suffix.
   */
  private void checkNameIsNotPredefinedFieldName(String forWhatName, String toCheck, Entity transientIssueLinkPrototype) {
    if (((PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService")).isPredefinedFieldName(toCheck)) {
      throw EntityOperations.isRemoved(transientIssueLinkPrototype) ? new ConstraintsValidationException(new UserConstraintValidationException(forWhatName + ": " + toCheck + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype._is_already_used_as_predefined_field_name"))) : new ConstraintsValidationException(new UserConstraintValidationException(forWhatName + ": " + toCheck + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototype._is_already_used_as_predefined_field_name"), ((TransientEntity) transientIssueLinkPrototype)));
    }
  }

  /**
   * Key under which run() registers the instance and under which the static constructors look it
   * up.
   */
  private static String __ENTITY_TYPE__ = "IssueLinkPrototype";

  /**
   * Both static constructors route through the registered instance so that the overridden
   * _constructor, with its id assignment, is used.
   */
  public static Entity constructor() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(null, IssueLinkPrototypeImpl.__ENTITY_TYPE__))._constructor(IssueLinkPrototypeImpl.__ENTITY_TYPE__);
  }

  public static Entity constructor(String name, String outward, String inward, boolean directed, boolean aggregation) {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(null, IssueLinkPrototypeImpl.__ENTITY_TYPE__))._constructor(name, outward, inward, directed, aggregation, IssueLinkPrototypeImpl.__ENTITY_TYPE__);
  }

  /**
   * Trims the argument and returns the first link type whose raw name matches it exactly;
   * localized names are not searched.
   */
  public static Entity find(String name) {
    name = (name == null ? null : name.trim());
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("name", name)));
  }

  public static Iterable<Entity> getAll() {
    return QueryOperations.queryGetAll("IssueLinkPrototype");
  }

  /**
   * Returns the first link type whose jiraId equals the given id.
   */
  public static Entity getJIRALinkPrototype(String jiraId) {
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("jiraId", jiraId)));
  }

  /**
   * Resolves a JIRA link type in three steps: by jiraId, then by raw name, then by creating a new
   * type from the JIRA names. In the last two cases the jiraId is stored and the session is
   * flushed. When the first lookup succeeds, nothing is written.
   */
  public static Entity getJIRALinkPrototype(String jName, String jOutward, String jInward, String jId) {
    Entity jiraLinkType = getJIRALinkPrototype(jId);
    if (EntityOperations.equals((jiraLinkType), (null))) {
      // no such JIRA link type in charisma
      jiraLinkType = find(jName);
      if (EntityOperations.equals((jiraLinkType), (null))) {
        // no link type with the same name
        jiraLinkType = IssueLinkPrototypeImpl.constructor();
        PrimitiveAssociationSemantics.set(jiraLinkType, "name", jName, String.class);
        PrimitiveAssociationSemantics.set(jiraLinkType, "sourceToTarget", jOutward, String.class);
        PrimitiveAssociationSemantics.set(jiraLinkType, "targetToSource", jInward, String.class);
      }
      // hook up JIRA link type to the existing one
      PrimitiveAssociationSemantics.set(jiraLinkType, "jiraId", jId, String.class);
      // Flushing here saves the new jiraId, or the new type, before the entity is returned.
      DnqUtils.getCurrentTransientSession().flush();
    }
    return jiraLinkType;
  }

  public static boolean isPredefinedFieldName(String linkName) {
    return ((PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService")).isPredefinedFieldName(linkName);
  }

  /**
   * Unlike find, a match on either the raw name or the localized name is accepted.
   */
  public static Entity findByName(String linkName) {
    linkName = (linkName == null ? null : linkName.trim());
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new Or(new PropertyEqual("name", linkName), new PropertyEqual("localizedName", linkName))));
  }

  /**
   * Produces role names lazily: for each link type, the outward presentation, then the inward
   * presentation only when the type is directed.
   */
  public static Iterable<String> getLinkRoles() {
    return Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("IssueLinkPrototype"))).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(final Entity issueLink) {
        return new Iterable<String>() {
          public Iterator<String> iterator() {
            // yields the outward role and, for directed links, the inward role
            return new YieldingIterator<String>() {
              // Resume point between calls: 0 starts, 2 yields outward, 3 decides on the inward
              // role, 4 and 5 yield inward, 1 ends.
              private int __CP__ = 0;

              protected boolean moveToNext() {
                do {
                  // Cases that only move to another state break out of the switch and loop again;
                  // cases that yield or end return.
                  switch (__CP__) {
                    case -1: {
                      assert false : "Internal error";
                      return false;
                    }
                    case 0: {
                      __CP__ = 2;
                      break;
                    }
                    case 1: {
                      return false;
                    }
                    case 2: {
                      __CP__ = 3;
                      // The state is set to 3 before yielding, so the next call resumes at the
                      // direction check.
                      this.yield(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLink, "IssueLinkPrototype")).getSourceToTargetPresentation(issueLink));
                      return true;
                    }
                    case 3: {
                      // Directed types go on to yield the inward role; undirected ones end with
                      // only the outward role.
                      if ((Boolean) PrimitiveAssociationSemantics.get(issueLink, "directed", Boolean.class, null)) {
                        __CP__ = 4;
                        break;
                      }
                      __CP__ = 1;
                      break;
                    }
                    case 4: {
                      __CP__ = 5;
                      break;
                    }
                    case 5: {
                      // The state is set to 1 first, so the call after this yield ends the
                      // sequence.
                      __CP__ = 1;
                      this.yield(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(issueLink, "IssueLinkPrototype")).getTargetToSourcePresentation(issueLink));
                      return true;
                    }
                    default: {
                      return false;
                    }
                  }
                } while (true);
              }
            };
          }
        };
      }
    });
  }

  /**
   * A generated association name starts with ISSUE_LINK, so "$l12s" passes and a plain name such
   * as "Relates" does not.
   */
  public static boolean isValidLinkName(String linkName) {
    return linkName.startsWith(ISSUE_LINK);
  }

  /**
   * Returns the cached association names for the inward direction of the subtask link type given
   * by the IssueLinkTypeAux bean.
   */
  public static Set<String> getSubtaskAssociations() {
    return ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()));
  }

  /**
   * A RemovedIssueLinkPrototype record is built from the entity before it is removed, while its
   * data is still readable.
   */
  public static void remove(Entity ilt) {
    RemovedIssueLinkPrototypeImpl.constructor(ilt);
    EntityOperations.remove(ilt);
  }

  /**
   * The trim helpers are null-safe: null stays null and any other value has surrounding whitespace
   * removed.
   */
  public static String trimName(String value) {
    return (value == null ? null : value.trim());
  }

  public static String trimOutwardName(String value) {
    return (value == null ? null : value.trim());
  }

  public static String trimInwardName(String value) {
    return (value == null ? null : value.trim());
  }

  public static String trimLocalizedOutwardName(String value) {
    return (value == null ? null : value.trim());
  }

  public static String trimLocalizedInwardName(String value) {
    return (value == null ? null : value.trim());
  }

  public static String trimLocalizedName(String value) {
    return (value == null ? null : value.trim());
  }

  /**
   * An empty string counts as empty just like null; the isNotEmpty variants below are its
   * negation.
   */
  public static boolean isEmpty(String value) {
    return (value == null || value.length() == 0);
  }

  public static boolean isNotEmptyLocalizedName(String value) {
    return (value != null && value.length() > 0);
  }

  public static boolean isNotEmptyLocalizedOutward(String value) {
    return (value != null && value.length() > 0);
  }

  public static boolean isNotEmptyLocalizedInward(String value) {
    return (value != null && value.length() > 0);
  }

  /**
   * The three helpers apply the same null-safe equality, in which null equals only null.
   */
  private static boolean eqSubtaskName(Object x, Object y) {
    return (x != null ? x.equals(y) : x == y);
  }

  private static boolean eqDuplicateName(Object x, Object y) {
    return (x != null ? x.equals(y) : x == y);
  }

  private static boolean isSameEntity(Object x, Object y) {
    return (x != null ? x.equals(y) : x == y);
  }

  /**
   * Used for the error lines that report duplicate outward and inward names.
   */
  protected static Log log = LogFactory.getLog(IssueLinkPrototypeImpl.class);

}
