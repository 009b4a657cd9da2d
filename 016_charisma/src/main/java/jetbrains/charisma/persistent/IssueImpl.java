/*
 * Most instance methods here take the issue Entity as their last argument and read or write its
 * properties and links through the association helpers. The static constructor, fromId and the
 * draft helpers fetch the instance that run registers under the type name "Issue", so run must be
 * called before them. New issues go through init, which sets the reporter, project, timestamps, a
 * zero numberInProject and default custom field values. An issue with a draftOwner is a draft;
 * beforeWorkflow assigns it a real number once it stops being one. The two workflow hooks,
 * beforeWorkflow and afterWorkflow, keep project moves, number uniqueness, soft deletion,
 * duplicate clusters, vote totals and the cached comment count consistent, with per-request caches
 * and two thread-local switches limiting that work.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;
import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.event.EventProvider;
import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftsProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.issue.IssueKeyImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Permissions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

/**
 * One shared instance serves every issue, so it holds no per-issue state: everything is read from
 * or written to the Entity passed in, and the only static state is the loggers and the
 * thread-local switches.
 */
public class IssueImpl extends BasePersistentClassImpl {

  /**
   * The type name under which run registers this instance and which the static constructors pass
   * to getPersistentClassInstance and _constructor.
   */
  private static String __ENTITY_TYPE__ = "Issue";


  /**
   * Separate logger named "security"; afterWorkflow writes one info line to it each time an
   * issue's deleted flag is newly set.
   */
  private static final Log securityLog = LogFactory.getLog("security");


































  /**
   * Matches a project key made of letters, digits or underscores, a hyphen, then digits, for
   * example "ABC_1-42"; fromId does not use it and splits on the hyphen itself.
   */
  public static final String ISSUE_ID_REGEX = "[a-zA-Z0-9_]+\\-\\d+";
  protected static Log log = LogFactory.getLog(IssueImpl.class);

  /**
   * Registers this object as the persistent class for "Issue", which the static constructor and
   * fromId depend on when they look it up with a null entity.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);

    
  }

  
  /**
   * Creates the bare entity through the base class, then init fills reporter, project, timestamps
   * and defaults before the trace line, because trace builds the issue id from the project and
   * number that init sets.
   */
  protected Entity _constructor(final Entity reporter, final Entity project, String _entityType_) {


    Entity entity = super._constructor(_entityType_);
    init(reporter, project, entity);

    trace("New issue created", entity);

    return entity;
  }

  /**
   * Copies an issue: the main constructor runs first, so the new issue gets the copy's reporter
   * and project plus fresh timestamps and defaults, and the copy's own text, tags, permissions,
   * comments, links, attachments, custom field values and work items are then carried over.
   */
  protected Entity _constructor(final Entity copy, String _entityType_) {
    final Entity entity = _constructor(AssociationSemantics.getToOne(copy, "reporter"), AssociationSemantics.getToOne(copy, "project"), _entityType_);









    PrimitiveAssociationSemantics.set(entity, "summary", ((String) PrimitiveAssociationSemantics.get(copy, "summary", String.class, null)), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "description", PrimitiveAssociationSemantics.getBlobAsString(copy, "description"));
    PrimitiveAssociationSemantics.set(entity, "usesMarkdown", ((Boolean) PrimitiveAssociationSemantics.get(copy, "usesMarkdown", Boolean.class, null)), Boolean.class);

    // The two disjunction tests check whether the tag sets differ in either direction; only if
    // they do is the new issue's tag set cleared and refilled from the copy, so matching sets
    // cause no link changes.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "tags")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "tags"))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "tags")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "tags")))))) {
      UndirectedAssociationSemantics.clearManyToMany(entity, "tags", "issues");
      Sequence.fromIterable(AssociationSemantics.getToMany(copy, "tags")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(entity, "tags", "issues", it);
        }
      });
    }

    // Permitted groups and users are added without clearing first; a freshly constructed issue has
    // none, since init does not set them.
    Sequence.fromIterable(AssociationSemantics.getToMany(copy,"permittedGroup")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedIssues", it);
      }
    });

    Sequence.fromIterable(AssociationSemantics.getToMany(copy,"permittedUser")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedUser", "visibleIssues", it);
      }
    });

    


    
    // Comments form an aggregation with an issue back-link, so createOneToMany reattaches each of
    // the copy's comments to the new issue rather than creating new comment entities.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "comments")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "comments"))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "comments")).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(copy, "comments")))))) {
      AggregationAssociationSemantics.clearOneToMany(entity, "comments");
      Sequence.fromIterable(AssociationSemantics.getToMany(copy, "comments")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          AggregationAssociationSemantics.createOneToMany(entity, "comments", "issue", it);
        }
      });
    }

    // move all issue links and attachments to the new issue
    IssueLinkPrototypeUtil.moveAllLinksTo(copy,entity);
    // The steps after this one hand the copy and the new issue to copyCustomFields, time tracking
    // and the registered copy handlers; copyCustomFields reads the fields of the new issue's
    // project, which init took from the copy.
    IssueAttachmentImpl.moveAttachments(copy, entity);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).copyCustomFields(copy, entity);

    ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).copyWorkItems(copy, entity);
    ((IssueCopyHandlers) ServiceLocator.getBean("issueCopyHandlers")).handle(copy, entity);

    return entity;
  }

  /**
   * Only the reporter and updatedBy links get a custom description, which lists the referencing
   * issues under a localized heading; any other link name gets the plain violation from the base
   * type.
   */
  public IncomingLinkViolation createIncomingLinkViolation(final String name) {
    final String linkName = name;

    if ("reporter".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutIssues(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.reporter_of"), linkedEntities, hasMore);
            }
          });
        }
      };
    }

    if ("updatedBy".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutIssues(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.user_who_has_updated"), linkedEntities, hasMore);
            }
          });
        }
      };
    }


    return new IncomingLinkViolation(linkName);
  }

  /**
   * created, numberInProject, summary and updated are required only once the issue is no longer a
   * draft, so a draft can be saved with an empty summary; every other property is optional here.
   */
  public boolean isPropertyRequired(final String name, final Entity entity) {
    if (name.equals("created")) {
      return !isDraft(entity);
    }

    if (name.equals("numberInProject")) {
      return !isDraft(entity);
    }

    if (name.equals("summary")) {
      return !isDraft(entity);
    }

    if (name.equals("updated")) {
      return !isDraft(entity);
    }



    return false;
  }

  /**
   * Built from the old values of project and numberInProject, so an issue moved or renumbered in
   * the current transaction still displays as, for example, "ABC-17" until those changes are
   * applied.
   */
  public String getDisplayName(final Entity entity) {
    super.getDisplayName(entity);
    return (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getOldValue((TransientEntity)entity, "project"), "shortName", String.class, null)) + "-" + PrimitiveAssociationSemantics.getOldValue((TransientEntity)entity, "numberInProject", Long.class, null));

  }

  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
  }

  /**
   * Deletion is only a flag; the cleanup of duplicate links and vote recounts happens in
   * afterWorkflow through markDeleted when it sees the flag change.
   */
  public void delete(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "deleted", true, Boolean.class);
  }

  /**
   * Clears the flag again; links removed by markDeleted when the issue was deleted are not
   * restored here.
   */
  public void undelete(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "deleted", false, Boolean.class);
  }

  /**
   * Runs once when an issue becomes deleted: it drops all of the issue's links and recounts votes
   * on the issues that were linked to it as duplicates in either direction.
   */
  private void markDeleted(final Entity entity) {
    final Set<Entity> rec = new HashSet();
    final Entity duplicate = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate();
    // The duplicate neighbours are copied into rec before clearAllLinks, because once the links
    // are gone they can no longer be found; recounting afterwards lets each neighbour drop the
    // deleted issue from its totals.
    Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(duplicate, "IssueLinkPrototype")).getDirectedLink(LinkDirection.BOTH, duplicate))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        rec.add(it);
      }
    });
    IssueLinkPrototypeUtil.clearAllLinks(entity, LinkDirection.BOTH);
    for (Entity it:rec) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).recountVotes(it);
    }
  }

  /**
   * Follows getParentIssue upwards until an issue with no non-draft parent is reached; an issue
   * with no parent is its own root.
   */
  public Entity getRootIssue(final Entity entity) {
    Entity root = entity;
    while (!(EntityOperations.equals(((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getParentIssue(root), null))) {
      root = ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getParentIssue(root);
    }
    return root;
  }

  /**
   * Delegates to the static overload with the configured subtask link associations.
   */
  public Entity getParentIssue(final Entity entity) {
    return getParentIssue(IssueLinkPrototypeImpl.getSubtaskAssociations(), entity);
  }

  /**
   * Returns the issues on the outward end of the subtask link type, skipping drafts.
   */
  public Iterable<Entity> getSubtasks(final Entity entity) {
    final Iterable<Entity> result = IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()));
    // An empty transient result is replaced by the shared empty list, so callers skip the lazy
    // draft filter entirely in the common no-subtask case.
    if ((result instanceof TransientEntityIterable) && QueryOperations.isEmpty(result)) {
      return Collections.EMPTY_LIST;
    }
    return Sequence.fromIterable(result).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it));
      }
    });
  }

  public Entity self(final Entity entity) {
    return entity;
  }

  /**
   * Delegates to the copy constructor, so the original loses its comments, links and attachments
   * to the clone as described there.
   */
  public Entity clone(final Entity entity) {
    final Entity issue = constructor(entity);
    return issue;
  }

  /**
   * The id is built only when trace logging is on, since getId looks up the project and the
   * localizer.
   */
  private void trace(String msg, Entity entity) {
    if (log.isTraceEnabled()) {
      log.trace("[" + ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getId(entity) + "] " + msg);
    }
  }




  /**
   * Resets a draft to its initial state and refuses anything else with a RuntimeException.
   */
  public void clear(final Entity entity) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).trace("Clear issue", entity);
    if (!(isDraft(entity))) {
      throw new RuntimeException("Can only clear a draft issue");
    }

    // remove attachments one by one
    Sequence.fromIterable(AssociationSemantics.getToMany(entity, "attachments")).visitAll(new IVisitor<Entity>() {
      // Each attachment is unlinked and then removed as an entity, unlike removeAttachment, which
      // keeps the attachment and only flags it as removed.
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(entity, "attachments", it);
        EntityOperations.remove(it);
      }
    });

    AggregationAssociationSemantics.clearOneToMany(entity, "comments");

    // After links, tags and permissions are cleared, init runs again with the same reporter and a
    // null project, so the draft also gets new timestamps, zero votes, an empty summary and the
    // current user's draft project.
    IssueLinkPrototypeUtil.clearAllLinks(entity, LinkDirection.BOTH);
    UndirectedAssociationSemantics.clearManyToMany(entity, "tags", "issues");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedIssues");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleIssues");





    ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).init(AssociationSemantics.getToOne(entity, "reporter"), null, entity);
  }

  /**
   * Shared setup for new and cleared issues; it overwrites summary, description, votes, project,
   * number and timestamps, so it must not be used on an issue whose data should be kept.
   */
  private void init(final Entity reporter, final Entity project, final Entity entity) {
    // Runs before any property is written, so a failed disk space check leaves the entity
    // untouched.
    CharismaLicenseChecker.checkIsEnoughDiskSpace();

    DirectedAssociationSemantics.setToOne(entity, "reporter", reporter);
    PrimitiveAssociationSemantics.set(entity, "summary", null, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "description", null);
    PrimitiveAssociationSemantics.set(entity, "votes", 0, Integer.class);
    // With no project given, the issue is placed in the draft initial project of the current user,
    // as clear does for drafts.
    if (EntityOperations.equals(project, null)) {
      AggregationAssociationSemantics.setManyToOne(new DraftsProvider(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getDraftInitialProject(), "issues", "project", entity);
    } else {
      AggregationAssociationSemantics.setManyToOne(project, "issues", "project", entity);
    }



    // Zero marks the number as not yet assigned; beforeWorkflow replaces it through
    // resetNumberInProject when the issue is first saved as a non-draft, and appendId shows it as
    // "???".
    PrimitiveAssociationSemantics.set(entity, "numberInProject", 0, Long.class);
    // created and updated share one timestamp, so isUpdatedOnlyInstantly sees a difference of zero
    // until the issue is edited.
    final Long _now = ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).getCurrentTime();
    final Entity _loggedInUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    PrimitiveAssociationSemantics.set(entity, "updated", _now);
    DirectedAssociationSemantics.setToOne(entity, "updatedBy", _loggedInUser);
    PrimitiveAssociationSemantics.set(entity, "created", _now);
    // Must come after the project is set, because the default values come from the custom fields
    // of the issue's project.
    setDefaultCustomFieldValues(entity);
  }

  /**
   * Empty strings become null, and each carriage return or line feed in the summary becomes a
   * space, so "a\r\nb" is stored as "a  b" with two spaces; the description keeps its line breaks.
   */
  public void setSummaryAndDescription(final String summary, final String description, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "summary", (summary != null && summary.length() != 0 ? summary.replaceAll("\\r|\\n", " ") : null), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "description", (description != null && description.length() != 0 ? description : null));
  }

  /**
   * Throws a localized LogicException when the summary is null or empty; whitespace-only summaries
   * pass.
   */
  public void checkSummary(final Entity entity) {
    if (isEmptySummary(((String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null)))) {
      throw new LocalizedLogicException(new LocalizationObject("Errors.Summary_is_required"));
    }
  }

  /**
   * Produces the same text as appendId: "ABC-17" for a reported issue, the localized draft label
   * for a draft.
   */
  public String getId(final Entity entity) {
    final StringBuilder builder = new StringBuilder();
    appendId(builder, entity);
    return builder.toString();
  }

  /**
   * The store-local part of the entity id; duplicate cluster ids and vote counting are built on
   * it.
   */
  public long getPersistentLocalId(final Entity entity) {
    return entity.getId().getLocalId();
  }

  /**
   * A draft is any issue with a draftOwner link.
   */
  public boolean isDraft(final Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "draftOwner"), null));
  }

  /**
   * True only for a non-draft issue that already exists in the store and is not flagged deleted.
   */
  public boolean isReported(final Entity entity) {
    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isDraft(entity)) && !(EntityOperations.isNew(entity)) && !(((Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, null)));
  }

  /**
   * True in the transaction where an issue stops being a draft, shown by a removed draftOwner
   * link, or where it is created directly without a draft owner.
   */
  public boolean becomesReported(final Entity entity) {

    return EntityOperations.equals(AssociationSemantics.getToOne(entity, "draftOwner"), null) && (!EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getRemovedLinks((TransientEntity) entity, "draftOwner")), null) || EntityOperations.isNew(entity));
  }

  /**
   * Uses the first key in projectTrace, which resetProjectData appends when an issue leaves a
   * project, so a moved issue can report the id it had before the move; with no trace the current
   * id is returned.
   */
  public String getFirstId(final Entity entity) {
    StringBuilder builder = new StringBuilder();
    Entity firstKey = QueryOperations.getFirst(AssociationSemantics.getToMany(entity, "projectTrace"));
    if (EntityOperations.equals(firstKey, null)) {
      appendId(builder, entity);
    } else {
      ((IssueKeyImpl) (Object) DnqUtils.getPersistentClassInstance(firstKey, "IssueKey")).appendId(builder, firstKey);
    }
    return builder.toString();
  }

  /**
   * The builder is sized to the summary length plus 16 characters for the id and the separator.
   */
  public String getTitle(final Entity entity) {
    String summary = (String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null);
    final int summaryLength = (summary == null || summary.length() == 0 ? 0 : summary.length());
    final StringBuilder builder = new StringBuilder(summaryLength + 16);
    appendId(builder, entity);
    builder.append(": ");
    builder.append(summary);
    return builder.toString();
  }

  /**
   * Skipped entirely while setUpdateEnabled(false) is in force on the current thread.
   */
  public void update(final Entity entity) {

    if (isUpdateEnabled()) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).doUpdate(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
    }

  }

  /**
   * Stamps updated and updatedBy only for a real, non-system user; a null or system user leaves
   * both fields unchanged.
   */
  public void doUpdate(final Entity currentUser, final Entity entity) {
    if (!(EntityOperations.equals(currentUser, null)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isSystem(currentUser))) {
      PrimitiveAssociationSemantics.set(entity, "updated", ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).getCurrentTime());

      DirectedAssociationSemantics.setToOne(entity, "updatedBy", currentUser);
    }
  }

  // Add the issue to the user's star tag
  public void watch(final Entity user, final Entity entity) {
    // Guests are ignored, so they never get a star tag; for other users the star is found or
    // created and linked in both directions.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return;
    }
    Entity tag = ((StarService) ServiceLocator.getBean("starService")).findOrCreateStar(user);
    UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", entity);
  }

  /**
   * Does nothing if the user has no star tag, so it never creates one.
   */
  public void unwatch(final Entity user, final Entity entity) {
    Entity tag = ((StarService) ServiceLocator.getBean("starService")).findStar(user);
    if (!(EntityOperations.equals(tag, null))) {
      UndirectedAssociationSemantics.removeManyToMany(tag, "issues", "tags", entity);
    }
  }

  /**
   * Resolved means the resolved timestamp is set.
   */
  public boolean isResolved(final Entity entity) {
    return (DateTimeOperations.isNotNull(((Long) PrimitiveAssociationSemantics.get(entity, "resolved", null))));
  }

  /**
   * Together with becomesUnresolved this detects a change of state in the current transaction: the
   * resolved property changed and now is set, or now is empty.
   */
  public boolean becomesResolved(final Entity entity) {

    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isResolved(entity) && EntityOperations.hasChanges((TransientEntity) entity, "resolved");
  }

  public boolean becomesUnresolved(final Entity entity) {

    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isResolved(entity)) && EntityOperations.hasChanges((TransientEntity) entity, "resolved");
  }

  /**
   * True only when both summary and description are null or empty.
   */
  public boolean isEmptySummaryAndDescription(final Entity entity) {
    return isEmptyValue(((String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null))) && isEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString(entity, "description"));
  }

  public boolean hasAttachments(final Entity entity) {

    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "attachments")));
  }

  public boolean isAccessible(final Operation operation, final Entity entity) {
    return isAccessible(operation, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
  }

  /**
   * A null user has no access. A draft is visible only to its owner, who may always delete it;
   * other operations on a draft still go through the project check below.
   */
  public boolean isAccessible(final Operation operation, final Entity user, final Entity entity) {
    if (user == null) {
      return false;
    }
    Entity draftOwner = AssociationSemantics.getToOne(entity, "draftOwner");
    if (draftOwner != null) {
      if (!EntityOperations.equals(draftOwner, user)) {
        return false;
      }
      if (operation == Operation.DELETE) {
        return true;
      }
    }
    // Issues with a project defer to the shared access rules with no group or user getter; an
    // issue without a project is accessible only to its reporter.
    if (AssociationSemantics.getToOne(entity, "project") != null) {
      return IssueAccessUtil.isAccessibleNonDraft(entity, operation, user, null, null, AssociationSemantics.getToOne(entity, "project"));
    }
    return EntityOperations.equals(user, AssociationSemantics.getToOne(entity, "reporter"));
  }

  /**
   * Like isAccessible but lets the caller supply the groups, users and project; when projectGetter
   * is null the issue's own project is used. Unlike isAccessible, a draft owner has no DELETE
   * shortcut here.
   */
  public boolean isAccessibleWith(final Operation operation, final Entity user, final IssueAccessUtil.GroupsGetter groupsGetter, final IssueAccessUtil.UsersGetter usersGetter, final IssueAccessUtil.ProjectGetter projectGetter, final Entity entity) {
    if (user == null) {
      return false;
    }
    final Entity draftOwner = AssociationSemantics.getToOne(entity, "draftOwner");
    if (draftOwner != null && !EntityOperations.equals(draftOwner, user)) {
      return false;
    }
    final Entity project;
    if (projectGetter == null) {
      project = AssociationSemantics.getToOne(entity, "project");
    } else {
      project = projectGetter.invoke();
    }
    if (project != null) {
      return IssueAccessUtil.isAccessibleNonDraft(entity, operation, user, groupsGetter, usersGetter, project);
    }
    return EntityOperations.equals(user, AssociationSemantics.getToOne(entity, "reporter"));
  }

  /**
   * duplicateCluster stores the root's local id plus one, so zero means no cluster; for example a
   * value of 42 maps back to the issue with local id 41 of this entity's type.
   */
  public Entity getDuplicateRoot(final Entity entity) {

    long cluster = (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, 0L);
    if (cluster == 0) {
      return null;
    }
    int typeId = entity.getId().getTypeId();
    return DnqUtils.getCurrentTransientSession().getEntity(new PersistentEntityId(typeId, cluster - 1));
  }

  /**
   * An issue outside any cluster is treated as a cluster of one; otherwise every issue carrying
   * the same duplicateCluster value is returned.
   */
  public Iterable<Entity> getDuplicateCluster(final Entity entity) {
    long cluster = (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, 0L);
    if (cluster == 0) {
      return QueryOperations.singleton(entity);
    }
    return QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster));
  }

  /**
   * Depth-first walk over the outward duplicate links; visited holds local ids so each issue is
   * added to output at most once even if links form a loop.
   */
  private  void recursiveDuplicateSearch(final List<Entity> output, final LongHashSet visited, final Entity entity) {
      visited.add(getPersistentLocalId(entity));
      DirectedLink duplicates = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
      for (Entity issue : Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicates))) {
        if (!(visited.contains(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue)))) {
          ListSequence.fromList(output).addElement(issue);
          ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).recursiveDuplicateSearch(output, visited, issue);
        }
      }
  }

  /**
   * Builds the cluster from links as they stand in this transaction rather than from the stored
   * duplicateCluster values, starting at the root found by getRootDuplicate; the result is cached
   * per request under the root.
   */
  private Tuples._2<Entity, List<Entity>> getDuplicateClusterUnflushed(final Entity entity) {
    Entity root = getRootDuplicate(entity);
    List<Entity> cached = ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getCachedDuplicateClusterUnflushed(root);
    if (cached != null) {
      return MultiTuple.<Entity, List<Entity>>from(root, cached);
    }
    final List<Entity> result = ListSequence.fromList(new ArrayList<Entity>());
    // The root goes first in the list; callers read it back as the first element and filter out
    // null or removed entries themselves.
    ListSequence.fromList(result).addElement(root);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).recursiveDuplicateSearch(result, new LongHashSet(), root);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).setCachedDuplicateClusterUnflushed(result, root);
    return MultiTuple.<Entity, List<Entity>>from(root, result);

  }

  /**
   * Returns null when no request data holder exists for the current thread, so outside a request
   * the cluster is always rebuilt.
   */
  @Nullable
  private List<Entity> getCachedDuplicateClusterUnflushed(final Entity entity) {
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto == null) {
      return null;
    }
    return dto.getDuplicateClusterUnflushed(entity);

  }

  /**
   * Without a request data holder the result is simply not cached.
   */
  private void setCachedDuplicateClusterUnflushed(final List<Entity> cluster, final Entity entity) {
    IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto != null) {
      dto.setDuplicateClusterUnflushed(entity, cluster);
    }
  }

  /**
   * An issue is restricted as soon as it has at least one permitted group or permitted user.
   */
  public boolean isSecured(final Entity entity) {
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedGroup"))) || !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedUser")));
  }

  /**
   * Replaces the permitted group; passing null or the group flagged allUsersGroup leaves the issue
   * with no group restriction.
   */
  public void setPermittedGroup(final Entity group, final Entity entity) {
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedIssues");

    if (!(EntityOperations.equals(group, null)) && !(((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)))) {
      UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedIssues", group);
    }
  }

  /**
   * Replaces both permission sets with the given groups and users; two empty sequences remove
   * every restriction.
   */
  public void setPermitted(final Iterable<Entity> groups, final Iterable<Entity> users, final Entity entity) {
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedIssues");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleIssues");

    Sequence.fromIterable(groups).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedIssues", it);
      }
    });

    Sequence.fromIterable(users).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedUser", "visibleIssues", it);
      }
    });
  }

  /**
   * Returns only the first of possibly several permitted groups.
   */
  @Deprecated
  public Entity getPermittedGroup(final Entity entity) {
    return QueryOperations.getFirst(AssociationSemantics.getToMany(entity, "permittedGroup"));
  }

  /**
   * Returns everyone whose vote counts for this issue, optionally filling voteFor with the issue
   * each user's vote came through.
   */
  public Iterable<Entity> getAllVoters(@Nullable Map<Entity, Entity> voteFor, final Entity entity) {
    long cluster = 0;
    Iterable<Entity> votableIssues, unvotableIssues;
    Entity reporter = AssociationSemantics.getToOne(entity, "reporter");
    // For a cluster root, cluster issues the root's reporter voted for are excluded; votableIssues
    // keeps those with voters, unvotableIssues those reported by someone else, whose reporters
    // count as voters of the root.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isDuplicateRoot(entity) && (cluster = ((Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, null))) != 0) {
      votableIssues = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), AssociationSemantics.getToMany(reporter, "votedIssues")), "Issue", new LinkNotNull("voters"));
      unvotableIssues = QueryOperations.query(QueryOperations.exclude(QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", cluster)), AssociationSemantics.getToMany(reporter, "votedIssues")), "Issue", new UnaryNot(new LinkEqual("reporter", reporter)));
    } else {
      // A single issue counts its own voters unless its reporter is among them, in which case no
      // one is counted.
      votableIssues = (QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), reporter) ? QueryOperations.<Entity>empty("Issue") : QueryOperations.singleton(entity));
      unvotableIssues = QueryOperations.<Entity>empty("Issue");
    }
    // Voters are mapped first, so a later reporter entry never overwrites a user already mapped to
    // the issue they voted on.
    if (voteFor != null) {
      for (Entity issue : Sequence.fromIterable(votableIssues)) {
        for (Entity user : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters"))) {
          MapSequence.fromMap(voteFor).put(user, issue);
        }
        if (cluster != 0) {
          // The root's own reporter is skipped here because cluster equals the root's local id
          // plus one.
          if (cluster != ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue) + 1) {
            Entity dupReporter = AssociationSemantics.getToOne(issue, "reporter");
            if (EntityOperations.equals(MapSequence.fromMap(voteFor).get(dupReporter), null)) {
              MapSequence.fromMap(voteFor).put(dupReporter, issue);
            }
          }
        }
      }
      for (Entity issue : Sequence.fromIterable(unvotableIssues)) {
        Entity dupReporter = AssociationSemantics.getToOne(issue, "reporter");
        if (EntityOperations.equals(MapSequence.fromMap(voteFor).get(dupReporter), null)) {
          MapSequence.fromMap(voteFor).put(dupReporter, issue);
        }
      }
    }

    // The result merges distinct voters of votable issues with distinct reporters of unvotable
    // ones; a user appearing in both is listed by each part.
    return QueryOperations.union(QueryOperations.selectManyDistinct(votableIssues, "voters"), QueryOperations.selectDistinct(unvotableIssues, "reporter"));
  }

  /**
   * Only a duplicate root has duplicate voters: those who count through the cluster but did not
   * vote for this issue directly, with nulls dropped.
   */
  public Iterable<Entity> getDuplicateVoters(@Nullable Map<Entity, Entity> voteFor, final Entity entity) {
    Iterable<Entity> duplicateVoters = QueryOperations.<Entity>empty("User");
    if (isDuplicateRoot(entity)) {
      final Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      duplicateVoters = Sequence.fromIterable(QueryOperations.exclude(getAllVoters(voteFor, entity), AssociationSemantics.getToMany(entity, "voters"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null));
        }
      });
      // leave out the current user if they voted for this issue itself
      boolean voteForThisIssue = QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), currentUser);
      if (voteForThisIssue) {
        duplicateVoters = Sequence.fromIterable(duplicateVoters).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, currentUser));
          }
        });
      }
    }
    // Copied into a list so the lazy filters run once when the method returns.
    return Sequence.fromIterable(duplicateVoters).toListSequence();
  }

  /**
   * Narrows the cluster, or the issue itself when it has none, to issues carrying the given tag.
   */
  public Iterable<Entity> getDuplicatesWithTag(final Entity tag, final Entity entity) {
    return QueryOperations.query(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getDuplicateCluster(entity), "Issue", new LinkEqual("tags", tag));
  }

  /**
   * An issue is a root when its stored cluster value equals its own local id plus one, for example
   * local id 41 with duplicateCluster 42.
   */
  public boolean isDuplicateRoot(final Entity entity) {
    long cluster = (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, 0L);
    if (cluster == 0) {
      return false;
    }
    return (cluster == ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getPersistentLocalId(entity) + 1);
  }

  /**
   * Any positive stored cluster value, root or member.
   */
  public boolean isInDuplicateCluster(final Entity entity) {
    return (Long) PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, 0L) > 0;
  }

  /**
   * Returns the first issue reached through the inward duplicate link, or null if there is none.
   */
  public Entity getDuplicates(final Entity entity) {
    return QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssues(entity, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate())));
  }

  /**
   * Climbs inward duplicate links to the top of the chain; was is created lazily and records
   * issues already passed, so a loop of links stops instead of recursing forever.
   */
  private Entity duplicatesRootSearch(Set<Entity> was, final Entity entity) {
    DirectedLink duplicatedParent = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());

    for (Entity duplicatedIssue : Sequence.fromIterable(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicatedParent))) {
      if (EntityOperations.equals(duplicatedIssue, null)) {
        continue;
      }
      if (was == null) {
        was = new java.util.HashSet<Entity>();
      }
      // The current issue is recorded before the neighbour check, so a link back to an earlier
      // issue on the path is skipped.
      was.add(entity);
      if (!(was.contains(duplicatedIssue))) {
        Entity root = ((IssueImpl) DnqUtils.getPersistentClassInstance(duplicatedIssue, "Issue")).duplicatesRootSearch(was, duplicatedIssue);
        if (!(EntityOperations.equals(root, null))) {
          return root;
        }
      }
    }
    // With no unvisited parent the issue is its own root, so the result is never null.
    return entity;
  }

  public Entity getRootDuplicate(final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).duplicatesRootSearch(null, entity);
  }

  /**
   * The cheap check of the raw comments link comes first; only if it finds comments is the
   * permission-filtered query run, which includes deleted comments.
   */
  public boolean hasComments(final Entity entity) {
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "comments"))) && !(QueryOperations.isEmpty(getAccessibleComments(false, entity)));
  }

  public boolean hasTags(final Entity entity) {
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "tags")));
  }

  /**
   * Checks READ_COMMENT for the current user in the issue's project and asks for an exact count.
   */
  public long getCommentsCount(final Entity entity) {
    Entity me = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    boolean canReadComments = ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).hasPermission(Permission.READ_COMMENT, AssociationSemantics.getToOne(entity, "project"), me);
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getCommentsCount(canReadComments, true, entity);
  }

  /**
   * The stored commentsCount is trusted only for users who can read comments and only when it is
   * zero or more; updateCommentsCount stores -1 when a secured comment exists, which forces
   * counting the accessible comments.
   */
  public long getCommentsCount(final boolean canReadComments, final boolean exact, final Entity entity) {
    if (canReadComments) {
      Integer c = (Integer) PrimitiveAssociationSemantics.get(entity, "commentsCount", Integer.class, null);
      if (c != null && c >= 0) {
        return c;
      }
    }
    Iterable<Entity> iterable = getAccessibleComments(true, canReadComments, entity);
    // exact chooses a full count over a rough estimate of the iterable's size.
    return (exact ? QueryOperations.getSize(iterable) : QueryOperations.roughSize(iterable));
  }

  public Iterable<Entity> getComments(final Entity entity) {
    return getComments(true, entity);
  }

  /**
   * Queries IssueComment by its issue link instead of walking the comments association, optionally
   * leaving out comments flagged deleted.
   */
  private Iterable<Entity> getComments(final boolean exceptDeleted, final Entity entity) {
    Iterable<Entity> issueComments = QueryOperations.query(null, "IssueComment", new LinkEqual("issue", entity));
    if (exceptDeleted) {
      issueComments = QueryOperations.query(issueComments, "IssueComment", new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE)));
    }
    return issueComments;
  }

  /**
   * Checks read permission on IssueComment for the current user in the issue's project, then
   * filters through the Permissions bean.
   */
  public Iterable<Entity> getAccessibleComments(final boolean exceptDeleted, final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getAccessibleComments(exceptDeleted, ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission("IssueComment", Operation.READ, AssociationSemantics.getToOne(entity, "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), entity);
  }

  private Iterable<Entity> getAccessibleComments(final boolean exceptDeleted, final boolean canReadComments, final Entity entity) {
    Iterable<Entity> issueComments = getComments(exceptDeleted, entity);
    return ((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), canReadComments, issueComments);
  }

  /**
   * Includes deleted comments, ordered by creation time in the requested direction, before the
   * permission filter is applied.
   */
  public Iterable<Entity> getAccessibleCommentsSorted(final boolean asc, final Entity entity) {
    Iterable<Entity> issueComments = QueryOperations.query(getComments(false, entity), "IssueComment", new SortByProperty(null, "created", asc));
    final Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    boolean canReadComments = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission("IssueComment", Operation.READ, AssociationSemantics.getToOne(entity, "project"), currentUser);
    return ((Permissions) ServiceLocator.getBean("permissions")).apply(currentUser, canReadComments, issueComments);
  }

  /**
   * Fields with no condition always get their defaults; conditional fields get defaults only if
   * visible for this issue and are cleared otherwise.
   */
  private void setDefaultCustomFieldValues(final Entity entity) {
    Iterable<Entity> projectFields = QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", AssociationSemantics.getToOne(entity, "project")));
    for (Entity cf : Sequence.fromIterable(QueryOperations.query(projectFields, "ProjectCustomField", new LinkEqual("condition", null)))) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).setValues(entity, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getDefaultValues(cf), AssociationSemantics.getToOne(cf, "prototype"));
    }
    for (Entity cf : Sequence.fromIterable(QueryOperations.query(projectFields, "ProjectCustomField", new UnaryNot(new LinkEqual("condition", null))))) {
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).isVisibleInIssue(entity, cf)) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).setValues(entity, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getDefaultValues(cf), AssociationSemantics.getToOne(cf, "prototype"));
      } else {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).setValue(entity, null, AssociationSemantics.getToOne(cf, "prototype"));
      }
    }
  }

  /**
   * Drafts have no number, so they get an IllegalStateException; the builder context is opened for
   * URL building and always closed in the finally block.
   */
  public String getUrl(final Entity entity) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isDraft(entity)) {
      throw new IllegalStateException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Can_t_get_url_for_not_reported_issue"));
    }
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      return (String) UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", this.getId(entity), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
    } finally {
      BuilderThreadContext.close();
    }
  }

  /**
   * Adds a projectKey query parameter when one is given; otherwise the URL carries only the issue
   * id.
   */
  public String getInternalUrl(final String projectKey, final Entity entity) {
    return (projectKey != null ? (String) UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", this.getId(entity), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("projectKey", projectKey, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))) : (String) UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", this.getId(entity), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
  }

  /**
   * Keeps the project's fields in their sorted order, dropping those the user cannot read on this
   * issue.
   */
  public Iterable<Entity> getAccessibleCustomFields(final Entity user, final Entity entity) {

    return Sequence.fromIterable(((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(entity, "project"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(entity, user, it);
      }
    });
  }

  public Iterable<Entity> getAccessibleCustomFields(final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getAccessibleCustomFields(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
  }

  /**
   * For a duplicate root a user counts as having voted if they voted for or reported any issue in
   * the cluster; otherwise only a direct vote counts.
   */
  public boolean hasVote(final Entity user, final Entity entity) {
    return (isDuplicateRoot(entity) ? 
      !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.union(AssociationSemantics.getToMany(user, "votedIssues"), QueryOperations.query(null, "Issue", new LinkEqual("reporter", user))), getDuplicateCluster(entity))))
      : Sequence.fromIterable(AssociationSemantics.getToMany(user, "votedIssues")).contains(entity));
  }

  /**
   * Reporters and guests can never vote, and a user who already counts as having voted cannot vote
   * again.
   */
  public boolean canVote(final Entity currentUser, final Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity));
  }

  /**
   * Drafts can always move; a reported issue needs PRIVATE_UPDATE access for the current user.
   */
  public boolean canChangeProject(final Entity entity) {
    return isDraft(entity) || isAccessible(Operation.PRIVATE_UPDATE, entity);
  }

  public boolean canChangeProject(final Entity user, final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isDraft(entity) || ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isAccessible(Operation.PRIVATE_UPDATE, user, entity);
  }

  public boolean canUnvote(final Entity currentUser, final Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity);
  }

  /**
   * Returns a localized refusal for a reporter or a guest and null when a vote was added or
   * removed.
   */
  public String toggleVote(final Entity entity) {
    final Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasVote(currentUser, entity)) {
      unvote(currentUser, entity);
    } else {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "reporter"), currentUser)) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.You_can_t_vote_for_an_issue_that_you_reported");
      } else if (((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Guest_can_t_vote_for_issues");
      }
      vote(currentUser, entity);
    }
    return null;
  }

  /**
   * Adds the voter link and raises votes by one; recountVotes may later replace the total with the
   * cluster count.
   */
  public void vote(final Entity currentUser, final Entity entity) {
    if (canVote(currentUser, entity)) {
      UndirectedAssociationSemantics.createManyToMany(entity, "voters", "votedIssues", currentUser);
      PrimitiveAssociationSemantics.set(entity, "votes", ((Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null)) + 1, Integer.class);

    }
  }

  /**
   * Removes the voter link and lowers votes by one; updateVotesForDuplicates reads that drop as an
   * old votes value above the new one.
   */
  public void unvote(final Entity currentUser, final Entity entity) {
    if (canUnvote(currentUser, entity)) {
      UndirectedAssociationSemantics.removeManyToMany(entity, "voters", "votedIssues", currentUser);
      PrimitiveAssociationSemantics.set(entity, "votes", ((Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null)) - 1, Integer.class);

    }
  }

  /**
   * Recomputes votes at most once per request per issue when a request data holder exists.
   */
  private void recountVotes(final Entity entity) {
    final IssueRequestDataHolder dto = IssueRequestDataHolder.get();
    if (dto != null && dto.areVotesRecountedFor(entity)) {
      return;
    }

    // an issue that duplicates another one counts only its own voters
    DirectedLink duplicates = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());
    // An issue with an inward duplicate link stores only the size of its own voter set.
    if (!(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicates)))) {
      PrimitiveAssociationSemantics.set(entity, "votes", AssociationSemantics.getToManySize(entity, "voters"), Integer.class);
      
    } else {
      final Iterable<Entity> cluster;

      // For a root or standalone issue, every voter and reporter across the cluster counts once,
      // except this issue's own reporter.
      Tuples._2<Entity, List<Entity>> duplicateCluster = ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getDuplicateClusterUnflushed(entity);
      cluster = ListSequence.fromList(duplicateCluster._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });
      Entity reporter = AssociationSemantics.getToOne(entity, "reporter");
      // A missing reporter is represented by -1 so it can still be compared with the long ids in
      // the set.
      long reporterId = (EntityOperations.equals(reporter, null) ? -1 : ((UserImpl) DnqUtils.getPersistentClassInstance(reporter, "User")).getPersistentLocalId(reporter));
      long userId;
      // Counting distinct user ids means a user who voted on several cluster issues counts once;
      // for example root reporter A, voters B and C, and a duplicate reported by B with voter D
      // give B, C and D, so votes becomes 3.
      LongHashSet votersAndReporters = new LongHashSet();
      for (Entity issue : Sequence.fromIterable(cluster)) {
        for (Entity user : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters"))) {
          userId = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPersistentLocalId(user);
          if (userId != reporterId) {
            votersAndReporters.add(userId);
          }
        }
        reporter = AssociationSemantics.getToOne(issue, "reporter");
        userId = (EntityOperations.equals(reporter, null) ? -1 : ((UserImpl) DnqUtils.getPersistentClassInstance(reporter, "User")).getPersistentLocalId(reporter));
        if (userId != reporterId) {
          votersAndReporters.add(userId);
        }
      }
      PrimitiveAssociationSemantics.set(entity, "votes", votersAndReporters.size(), Integer.class);
      
    }
    // Marks the issue as recounted so later calls in the same request return immediately.
    if (dto != null) {
      dto.votesRecountedFor(entity);
    }
  }

  public Entity getProject(final Entity entity) {
    return AssociationSemantics.getToOne(entity, "project");
  }

  public Iterable<Entity> getTags(final Entity user, final Entity entity) {
    return IssueTagImpl.applyPermissions(user, AssociationSemantics.getToMany(entity, "tags"));
  }

  public Iterable<Entity> getTags(final Entity entity) {
    return getTags(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
  }

  public List<Entity> getExplicitTags(final Entity entity) {
    final Entity loggedInUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getExplicitTags(((StarService) ServiceLocator.getBean("starService")).findStar(loggedInUser), loggedInUser, entity);
  }

  public List<Entity> getExplicitTags(final Entity star, final Entity user, final Entity entity) {
    List<Entity> result = Sequence.fromIterable(AssociationSemantics.getToMany(entity, "tags")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, user, it) && !(EntityOperations.equals(it, star));
      }
    }).toListSequence();
    if (QueryOperations.isEmpty(result)) {
      result = Collections.EMPTY_LIST;
    }
    return result;
  }

  public List<Entity> getExplicitTags(final Entity user, final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getExplicitTags(((StarService) ServiceLocator.getBean("starService")).findStar(user), user, entity);
  }

  public boolean hasTag(final String name, final Entity entity) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "tags"), "IssueTag", new PropertyEqual("name", name))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
      }
    })));
  }

  public boolean isStarred(final Entity entity) {
    Entity star = ((StarService) ServiceLocator.getBean("starService")).findStar(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasTag(star, entity);
  }

  public boolean isStarred(final Entity user, final Entity entity) {
    Entity star = ((StarService) ServiceLocator.getBean("starService")).findStar(user);
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).hasTag(star, entity);
  }

  public boolean hasTag(@Nullable Entity tag, final Entity entity) {
    if (EntityOperations.equals(tag, null)) {
      return false;
    }
    return QueryOperations.contains(AssociationSemantics.getToMany(entity, "tags"), tag);
  }

  /**
   * True when the reporter is also the last updater and updated minus created is under the event
   * merge idle time, for example created 1000, updated 1500 and merge time 2000.
   */
  public boolean isUpdatedOnlyInstantly(final Entity entity) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "updatedBy"), AssociationSemantics.getToOne(entity, "reporter"))) {
      long diff = ((Long) PrimitiveAssociationSemantics.get(entity, "updated", null)) - ((Long) PrimitiveAssociationSemantics.get(entity, "created", null));
      return diff < ((EventProvider) ServiceLocator.getBean("eventProvider")).getMergeIdleTime();
    }
    return false;
  }

  public Iterable<Entity> getAttachments(final Entity entity) {
    return AssociationSemantics.getToMany(entity, "attachments");
  }

  public void clearAttachments(final Entity entity) {
    DirectedAssociationSemantics.clearToMany(entity, "attachments");
  }

  /**
   * Both sides of the link are set, the issue's attachments list and the attachment's issue.
   */
  public void addAttachment(final Entity attachment, final Entity entity) {
    DirectedAssociationSemantics.createToMany(entity, "attachments", attachment);
    DirectedAssociationSemantics.setToOne(attachment, "issue", entity);
  }

  /**
   * The attachment is detached from the issue and any comment, its content is cleared and it is
   * flagged removed, but the entity itself is kept.
   */
  public void removeAttachment(final Entity attachment, final Entity entity) {
    DirectedAssociationSemantics.removeToMany(entity, "attachments", attachment);
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(attachment, "comment"), null))) {
      UndirectedAssociationSemantics.removeOneToMany(AssociationSemantics.getToOne(attachment, "comment"), "attachments", "comment", attachment);
    }
    PrimitiveAssociationSemantics.setBlob(attachment, "content", (InputStream)null);
    PrimitiveAssociationSemantics.set(attachment, "removed", true, Boolean.class);
  }

  /**
   * True if a comment added in this transaction was last updated by someone other than u and u can
   * read it.
   */
  public boolean hasNotOwnVisibleCommentsAdd(final Entity u, final Entity entity) {
    for (Entity it : AssociationSemantics.getAddedLinks((TransientEntity) entity, "comments")) {
      if (!(EntityOperations.equals(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).getUpdatedBy(it), u)) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(u, Operation.READ, it)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if any tag added to or removed from the issue in this transaction is readable by u.
   */
  public boolean hasTagsChanges(final Entity u, final Entity entity) {
    for (Entity it : AssociationSemantics.getAddedLinks((TransientEntity) entity, "tags")) {
      if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, u, it)) {
        return true;
      }
    }
    for (Entity it : AssociationSemantics.getRemovedLinks((TransientEntity) entity, "tags")) {
      if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, u, it)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each readable field's prototype id is used as a property name, so only changes to custom
   * fields the user can read count.
   */
  public boolean hasPropertiesChanges(final Entity user, final Entity entity) {
    List<String> properties = new ArrayList<String>();
    for (Entity pcf : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getAccessibleCustomFields(user, entity))) {
      properties.add(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(pcf, "prototype"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(pcf, "prototype")));
    }

    return EntityOperations.hasChanges((TransientEntity) entity, properties.toArray(new String[properties.size()]));
  }
  
  public boolean hasSummaryOrDescriptionChanges(final Entity entity) {
    return EntityOperations.hasChanges((TransientEntity) entity, "summary") || EntityOperations.hasChanges((TransientEntity) entity, "description");
  }

  public Entity addComment(final String text, final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).addComment(text, null, entity);
  }

  /**
   * A null author falls back to the current user.
   */
  public Entity addComment(final String text, @Nullable final Entity author, final Entity entity) {
    return IssueCommentImpl.constructor(text, (EntityOperations.equals(author, null) ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : author), entity);
  }

  /**
   * If the issue already held a number in its new project, as recorded in projectTrace, that
   * number is reused; for example ABC-5 moved away and back becomes ABC-5 again. Otherwise the
   * project's next number is taken, or 0 with no project.
   */
  private void assignIssueNumberToMovedIssue(final Entity entity) {
    final Entity project = AssociationSemantics.getToOne(entity, "project");
    Entity issueKey = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "projectTrace"), "IssueKey", new LinkEqual("project", project)));
    if (EntityOperations.equals(issueKey, null)) {
      PrimitiveAssociationSemantics.set(entity, "numberInProject", (EntityOperations.equals(project, null) ? 0L : ((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project)), Long.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "numberInProject", ((Long) PrimitiveAssociationSemantics.get(issueKey, "numberInProject", Long.class, null)), Long.class);
    }
  }

  /**
   * Carries custom field values from the previous project's fields over to the new project, then
   * repairs values for the new project's fields.
   */
  private void clearFieldsOnMovedIssue(final Entity entity) {
    final Entity prevProject = AssociationSemantics.getOldValue((TransientEntity) entity, "project");
    Iterable<Entity> fields = AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "fields");
    if (!(EntityOperations.equals(prevProject, null))) {
      Sequence.fromIterable(AssociationSemantics.getToMany(prevProject, "fields")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).moveValue(entity, AssociationSemantics.getToOne(entity, "project"), it);
        }
      });
    }
    // Fields that may not be empty and ended up empty get the new project's defaults.
    Iterable<Entity> emptyNonNullableFields = Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((Boolean) PrimitiveAssociationSemantics.get(it, "canBeEmpty", Boolean.class, null))) && Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getValues(entity, AssociationSemantics.getToOne(it, "prototype"))).isEmpty();
      }
    });
    Sequence.fromIterable(emptyNonNullableFields).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValues(entity, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getDefaultValues(it), AssociationSemantics.getToOne(it, "prototype"));
      }
    });
    // In a draft, fields the draft owner cannot write are reset to defaults, so no value set
    // without write access survives the move.
    if (isDraft(entity)) {
      Iterable<Entity> fieldsWithoutWriteAccess = Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isWriteAccessible(entity, it));
        }
      });
      Sequence.fromIterable(fieldsWithoutWriteAccess).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValues(entity, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getDefaultValues(it), AssociationSemantics.getToOne(it, "prototype"));
        }
      });
    }
    // Runs last, so a field that is not visible for this issue ends up empty even if a default was
    // set above.
    Iterable<Entity> fieldsWithoutConditions = Sequence.fromIterable(fields).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isVisibleInIssue(entity, it));
      }
    });
    Sequence.fromIterable(fieldsWithoutConditions).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValue(entity, null, AssociationSemantics.getToOne(it, "prototype"));
      }
    });
  }

  /**
   * Unlike assignIssueNumberToMovedIssue it always takes the next project number and requires a
   * project.
   */
  private void resetNumberInProject(final Entity entity) {
    Entity project = AssociationSemantics.getToOne(entity, "project");
    if (EntityOperations.equals(project, null)) {
      throw new IllegalStateException("No project for issue " + entity);
    }
    PrimitiveAssociationSemantics.set(entity, "numberInProject", ((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project), Long.class);
  }

  /**
   * A number of zero or less prints as "???", for example "ABC-???" for an issue whose number has
   * not been assigned.
   */
  private void appendId(final StringBuilder builder, final Entity entity) {
    if (isDraft(entity)) {
      builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Draft"));
    } else {
      builder.append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null)));
      builder.append('-');
      long numberInProject = (Long) PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null);
      if (numberInProject <= 0) {
        builder.append("???");
      } else {
        builder.append(numberInProject);
      }
    }
  }

  /**
   * Works out which issues may have wrong vote totals after this issue's votes or duplicate links
   * changed, and recounts each of them.
   */
  private void updateVotesForDuplicates(final Entity entity) {
    final Set<Entity> toRecount = new HashSet<Entity>();
    DirectedLink duplicates = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate());


    // oldDup is the issue this one duplicated before, from the removed inward duplicate links; it
    // is fetched again by persistent id and set to null if it was removed from the database.
    Entity oldDup = QueryOperations.getFirst(IssueLinkPrototypeUtil.getRemoveLinkedIssues(entity, duplicates));
    if (!(EntityOperations.equals(oldDup, null))) {
      try {
        oldDup = DnqUtils.fromPersistentId(DnqUtils.toPersistentId(oldDup));
      } catch (EntityRemovedInDatabaseException eride) {
        oldDup = null;
      }
    }
    Entity newDup = QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssues(entity, duplicates));

    // A lower votes value than before means a vote was withdrawn; if the current user is no longer
    // a direct voter, their votes elsewhere in the cluster are removed too.
    if (((Integer) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "votes", Integer.class, null)) > ((Integer) PrimitiveAssociationSemantics.get(entity, "votes", Integer.class, null))) {
      if (!(QueryOperations.contains(AssociationSemantics.getToMany(entity, "voters"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
        Iterable<Entity> cluster = ListSequence.fromList(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getDuplicateClusterUnflushed(entity)._1()).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
          }
        });
        Sequence.fromIterable(cluster).visitAll(new IVisitor<Entity>() {
          public void visit(Entity issue) {
            // The voter list is checked alongside links added in this transaction before the
            // contains test on the current user.
            if ((Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).isNotEmpty() || !(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) issue, "voters")))) && Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).contains(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
              UndirectedAssociationSemantics.removeManyToMany(issue, "voters", "votedIssues", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
              toRecount.add(issue);
            }
          }
        });
      }
    }
    // When the duplicate target changes, the old target's root is recounted, and the new target's
    // root if the issue had a target or votes before.
    if (!(EntityOperations.equals(oldDup, newDup))) {
      if (!(EntityOperations.equals(oldDup, null)) && !(EntityOperations.isRemoved(oldDup))) {
        toRecount.add(((IssueImpl) DnqUtils.getPersistentClassInstance(oldDup, "Issue")).getRootDuplicate(oldDup));
      }
      if ((!(EntityOperations.equals(oldDup, null)) || ((Integer) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "votes", Integer.class, null)) != 0) && !(EntityOperations.equals(newDup, null))) {
        toRecount.add(((IssueImpl) DnqUtils.getPersistentClassInstance(newDup, "Issue")).getRootDuplicate(newDup));
      }
      // An issue that becomes a duplicate or stops being one recounts its own total, since
      // recountVotes switches between its own voters and the cluster count.
      if ((EntityOperations.equals(newDup, null)) || EntityOperations.equals(oldDup, null)) {
        toRecount.add(entity);
      }
    }
    if (EntityOperations.hasChanges((TransientEntity) entity, "voters")) {
      toRecount.add(entity);
    }
    // The issue's own root is always recounted; toRecount is a set, so an issue added several
    // times is recounted once.
    toRecount.add(getRootDuplicate(entity));
    for (Entity issue : toRecount) {
      if (!(EntityOperations.equals(issue, null))) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).recountVotes(issue);
      }
    }
  }

  /**
   * Counts non-deleted comments, but stores and returns -1 as soon as one of them is secured,
   * since a single stored count cannot suit every reader.
   */
  public int updateCommentsCount(final Entity entity) {
    int result = 0;
    for (Entity comment : AssociationSemantics.getToMany(entity, "comments")) {
      if (!((Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, Boolean.FALSE))) {
        ++result;
        if (((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).isSecured(comment)) {
          PrimitiveAssociationSemantics.set(entity, "commentsCount", -1, Integer.class);
          return -1;
        }
      }
    }
    PrimitiveAssociationSemantics.set(entity, "commentsCount", result, Integer.class);
    return result;
  }

  /**
   * Acts only when issue links changed in this transaction; the cluster is rebuilt from links and
   * written to duplicateCluster.
   */
  public void updateDuplicateCluster(final Entity entity) {
    if (IssueLinkPrototypeUtil.hasLinksChanges(entity)) {
      Tuples._2<Entity, List<Entity>> duplicateCluster = getDuplicateClusterUnflushed(entity);
      Entity root = duplicateCluster._0();
      Iterable<Entity> cluster = ListSequence.fromList(duplicateCluster._1()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null)) && !(EntityOperations.isRemoved(it));
        }
      });
      // A cluster of one issue after filtering clears the root's stored value, so it stops
      // counting as a root.
      if (QueryOperations.getSize(cluster) <= 1) {
        PrimitiveAssociationSemantics.set(root, "duplicateCluster", null, Long.class);
      } else {
        // Cluster ids are the root's local id plus one, keeping zero free to mean no cluster.
        long clusterId = ((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getPersistentLocalId(root) + 1;
        Iterable<Entity> markedCluster = QueryOperations.query(null, "Issue", new PropertyEqual("duplicateCluster", clusterId));
        // The issues already carrying this id are loaded into an id set from the current store
        // transaction, so only cluster members not yet marked are written.
        EntityIterableBase clusterInstance = ((EntityIterableBase) ((TreeKeepingEntityIterable) (Object) markedCluster).instantiate()).getSource();

        if (clusterInstance != EntityIterableBase.EMPTY) {
          EntityIdSet clusterSet = clusterInstance.toSet((PersistentStoreTransaction) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getCurrentTransaction());

          final int issueTypeId = entity.getId().getTypeId();

          for (Entity issue : Sequence.fromIterable(cluster)) {
            if (!(clusterSet.contains(issueTypeId, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue)))) {
              PrimitiveAssociationSemantics.set(issue, "duplicateCluster", Long.valueOf(clusterId), Long.class);
            }
          }
        } else {
          // no issue is marked with this cluster yet
          for (Entity issue : Sequence.fromIterable(cluster)) {
            PrimitiveAssociationSemantics.set(issue, "duplicateCluster", Long.valueOf(clusterId), Long.class);
          }
        }
      }
    }
  }


  /**
   * Post-workflow hook; removed issues are skipped.
   */
  public void afterWorkflow(final Entity entity) {
    if (EntityOperations.isRemoved(entity)) {
      return;
    }

    IssueLinkPrototypeUtil.assertNoAggregationLinkCycles(entity);

    // When the all-users group is among the permitted groups of a new or changed issue, both
    // restrictions are dropped, since every user may see it anyway.
    if ((EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, new String[]{"permittedGroup"})) && QueryOperations.contains(AssociationSemantics.getToMany(entity, "permittedGroup"), ((Entity) ServiceLocator.getBean("allUsersGroup")))) {
      UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedIssues");
      UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleIssues");
    }






    // A new issue is left alone; otherwise changes to anything beyond the listed bookkeeping
    // properties may refresh updated and updatedBy.
    if (!(EntityOperations.isNew(entity)) && EntityOperations.hasChangesExcepting((TransientEntity) entity, new String[]{"reporter", "projectTrace", "tags", "updated", "updatedBy", "voters", "votes", "notifiedUsers", "duplicateCluster", "tmp"})) {
      // Changes outside the link associations always count as an update; link-only changes count
      // when a non-draft, non-deleted issue was linked or unlinked.
      if (EntityOperations.hasChangesExcepting((TransientEntity) entity, SetSequence.fromSet(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations()).toGenericArray(String.class))) {
        update(entity);
      } else if (!(QueryOperations.isEmpty(excludeDraftsAndDeletedInMemory(IssueLinkPrototypeUtil.getAllAddedLinkedIssues(entity)))) || !(QueryOperations.isEmpty(excludeDraftsAndDeletedInMemory(IssueLinkPrototypeUtil.getAllRemovedLinkedIssues(entity))))) {
        update(entity);
      }
    }

    IssueStateService.updateResolvedDateAndUntag(entity);

    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isDraft(entity))) {
      // Newly deleted issues lose their links and get a security log entry; markDeleted runs only
      // in the transaction where the flag changes.
      if (((Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, null))) {
        if (EntityOperations.hasChanges((TransientEntity) entity, "deleted")) {
          markDeleted(entity);
          securityLog.info("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getId(entity) + " has been deleted");
        }
      } else {
        // Cluster marking and vote recounting run only while duplicate processing is enabled on
        // this thread.
        if (isDuplicatesProcessingEnabled()) {
          updateDuplicateCluster(entity);
          updateVotesForDuplicates(entity);
        }
        // The count is refreshed here only when comments were removed and none added.
        if (EntityOperations.hasChanges((TransientEntity) entity, "comments") && QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) entity, "comments"))) {
          updateCommentsCount(entity);
        }
      }
    }
  }

  /**
   * Pre-workflow hook; its steps run in order and any failing check throws before the transaction
   * is applied.
   */
  public void beforeWorkflow(final Entity entity) {
    if (EntityOperations.isRemoved(entity)) {
      return;
    }

    boolean isNew = EntityOperations.isNew(entity);

    // Summary and description are normalised by setSummaryAndDescription for new issues or when
    // either text changed.
    if (isNew || EntityOperations.hasChanges((TransientEntity) entity, "summary") || EntityOperations.hasChanges((TransientEntity) entity, "description")) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).setSummaryAndDescription(((String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null)), PrimitiveAssociationSemantics.getBlobAsString(entity, "description"), entity);
    }

    boolean projectChanged = EntityOperations.hasChanges((TransientEntity) entity, "project") && !(isNew);
    boolean isDraft = isDraft(entity);

    // When the license forbids permitted groups, a change that leaves permitted users non-empty,
    // or leaves permitted groups non-empty without the all-users group, is rejected; clearing them
    // is still allowed.
    if (!(UserGroupImpl.isPermittedGroupChangeAllowed())) {
      if ((EntityOperations.hasChanges((TransientEntity) entity, "permittedUser") && !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedUser")))) || (EntityOperations.hasChanges((TransientEntity) entity, "permittedGroup") && !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedGroup"))) && !(QueryOperations.contains(AssociationSemantics.getToMany(entity, "permittedGroup"), ((Entity) ServiceLocator.getBean("allUsersGroup")))))) {
        throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.You_can_t_set_permitted_group_to_issue_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.You_can_t_set_permitted_group_to_issue_due_to_license_restrictions"), (TransientEntity) entity));
      }
    }

    // An issue becoming reported may not have a service user as reporter.
    if (becomesReported(entity) && ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "reporter"), "User")).isService(AssociationSemantics.getToOne(entity, "reporter"))) {
      throw new LogicException("Service users are not permitted to create issue. Consider using regular user account instead.");
    }



    // A project change on an existing issue resets project-specific data; number resetting is
    // never forced here.
    if (projectChanged) {
      boolean forceResetingNumber = false;

      resetProjectData(isDraft, isNew, forceResetingNumber, entity);
    }

    // When a non-draft issue is new or just left draft state, a zero number is replaced with the
    // next project number, and the number is then checked against live issues and recorded keys.
    if (!(isDraft) && (isNew || EntityOperations.hasChanges((TransientEntity) entity, "draftOwner"))) {
      long numberInProject = (Long) PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null);
      if (numberInProject == 0) {
        resetNumberInProject(entity);
        numberInProject = (Long) PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null);
      }
      Entity project = AssociationSemantics.getToOne(entity, "project");

      ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).checkIssueIdUniqueness(project, numberInProject, entity);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).checkIssueKeysUniqueness(project, numberInProject, entity);

    }

    IssueStateService.updateResolvedDateAndUntag(entity);
  }

  /**
   * For drafts, an empty summary and description means fresh defaults; otherwise an existing
   * draft's field values are moved. Non-draft issues that were moved get their fields moved and a
   * new or reused number, and the old project key is recorded.
   */
  public void resetProjectData(final boolean isDraft, final boolean isNew, boolean forceResetingNumber, final Entity entity) {
    if (isDraft) {
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).isEmptySummaryAndDescription(entity)) {
        // set custom fields to initial values.
        ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).setDefaultCustomFieldValues(entity);
      } else {
        if (!(isNew)) {
          // move custom fields.
          clearFieldsOnMovedIssue(entity);
        }
      }
    } else {
      if (!(isNew) || forceResetingNumber) {
        // move custom fields.
        ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).clearFieldsOnMovedIssue(entity);
        assignIssueNumberToMovedIssue(entity);
      }
      if (!(isNew)) {
        final Entity oldProject = AssociationSemantics.getOldValue((TransientEntity) entity, "project");

        // remember the old issue number in the project trace
        if (!(EntityOperations.equals(oldProject, null)) && QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "projectTrace"), "IssueKey", new LinkEqual("project", oldProject)))) {

          // The old number is read through getOldValue, so the trace stores the number from the
          // old project even though assignIssueNumberToMovedIssue has already set a new one.
          DirectedAssociationSemantics.createToMany(entity, "projectTrace", IssueKeyImpl.constructor(oldProject, ((Long) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "numberInProject", Long.class, null))));

        }
      }
    }
    // Comments follow the issue to its current project in every branch.
    moveComments(entity);
  }

  /**
   * Sets the project on each aggregated comment, and when any exist, also on every IssueComment
   * whose issue link points here.
   */
  private void moveComments(final Entity entity) {
    boolean hasComments = false;
    for (Entity comment : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "comments"))) {

      DirectedAssociationSemantics.setToOne(comment, "project", AssociationSemantics.getToOne(entity, "project"));

      hasComments = true;
    }
    if (hasComments) {

      for (Entity comment : Sequence.fromIterable(QueryOperations.query(null, "IssueComment",  new LinkEqual("issue", entity)))) {

        DirectedAssociationSemantics.setToOne(comment, "project", AssociationSemantics.getToOne(entity, "project"));

      }
    }
  }

  /**
   * Same split as setDefaultCustomFieldValues, but values are copied from the source issue;
   * conditional fields not visible for this issue are cleared.
   */
  public void copyCustomFields(final Entity from, final Entity entity) {
    final Iterable<Entity> fields = AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "fields");
    Sequence.fromIterable(QueryOperations.query(fields, "ProjectCustomField", new LinkEqual("condition", null))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValue(entity, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getValue(from, AssociationSemantics.getToOne(it, "prototype")), AssociationSemantics.getToOne(it, "prototype"));
      }
    });
    Sequence.fromIterable(QueryOperations.query(fields, "ProjectCustomField", new UnaryNot(new LinkEqual("condition", null)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isVisibleInIssue(entity, it)) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValue(entity, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getValue(from, AssociationSemantics.getToOne(it, "prototype")), AssociationSemantics.getToOne(it, "prototype"));
        } else {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValue(entity, null, AssociationSemantics.getToOne(it, "prototype"));
        }
      }
    });
  }

  /**
   * Throws a localized constraint exception when another non-deleted issue in the same project
   * already has this number.
   */
  private void checkIssueIdUniqueness(final Entity project, final long numberInProject, final Entity entity) {
    for (Entity issue : QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", numberInProject))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), project) && !(((Boolean) PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, null))) && !(EntityOperations.equals(issue, entity))) {
        String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Issue_{0}_already_exists", ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getId(entity));
        throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(message)) : new ConstraintsValidationException(new UserConstraintValidationException(message, (TransientEntity) entity));
      }
    }
  }

  /**
   * Also rejects numbers recorded in some issue's projectTrace for this project, so the number of
   * an issue that moved away cannot be reused by another issue.
   */
  private void checkIssueKeysUniqueness(final Entity project, final long numberInProject, final Entity entity) {
    for (Entity key : QueryOperations.query(null, "IssueKey", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject)))) {
      for (Entity issue : QueryOperations.query(null, "Issue", new And(new LinkEqual("projectTrace", key), new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE))))) {
        if (!(EntityOperations.equals(issue, entity))) {
          String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Issue_{0}_was_created_earlier_and_moved_to_another_project_{1}", ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getId(entity), ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
          throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(message)) : new ConstraintsValidationException(new UserConstraintValidationException(message, (TransientEntity) entity));
        }
      }
    }
  }


  /**
   * Looks up the instance registered by run and builds and initialises a new issue through it.
   */
  public static Entity constructor(final Entity reporter, final Entity project) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(reporter, project, __ENTITY_TYPE__);
  }

  /**
   * Private entry for clone, using the copy form of _constructor.
   */
  private static Entity constructor(final Entity copy) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(copy, __ENTITY_TYPE__);
  }

  /**
   * The cache is tried first; on a miss the text before the first hyphen picks the project by
   * short name and the text after it must parse to a positive number, so "ABC-17" gives project
   * ABC and 17.
   */
  @Nullable
  public static Entity fromId(final String id) {
    if (id == null) {
      return null;
    }
    IssueIdCache idCache = (IssueIdCache) ServiceLocator.getBean("issueIdCache");
    Entity result = idCache.fromId(id);
    if (EntityOperations.equals(result, null)) {
      String[] _id;
      _id = id.split("-");
      // Null results cover text without a hyphen, an unknown project and a non-positive or
      // unparseable number.
      if (_id.length < 2) {
        return null;
      }
      Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", _id[0])));
      if (EntityOperations.equals(project, null)) {
        return null;
      }
      final long numberInProject = parseNumberInProject(_id[1]);
      if (numberInProject < 1) {
        return null;
      }
      result = idCache.fromProjectAndId(numberInProject, project, id);
    }
    return result;
  }

  /**
   * Filters in memory using the draft link and deleted flag, which covers issues changed in this
   * transaction.
   */
  private static Iterable<Entity> excludeDraftsAndDeletedInMemory(Iterable<Entity> issues) {
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it) && !((Boolean) PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, null));
      }
    });
  }

  /**
   * Any parse failure gives -1, which fromId rejects with its check for numbers below 1.
   */
  private static long parseNumberInProject(String numStr) {
    try {
      return Long.parseLong(numStr);
    } catch (Exception e) {
      return -1;
    }
  }




































  /**
   * An absent value means enabled; set(TRUE) disables update or duplicate processing for the
   * current thread only.
   */
  private static final ThreadLocal<Boolean> DISABLE_UPDATE = new ThreadLocal<Boolean>();
  private static final ThreadLocal<Boolean> DISABLE_DUPLICATES_PROCESSING = new ThreadLocal<Boolean>();

  /**
   * Enabling removes the thread-local entry instead of storing false, so the thread keeps no
   * leftover value.
   */
  public static void setUpdateEnabled(boolean value) {
    if (value) {
      DISABLE_UPDATE.remove();
    } else {
      DISABLE_UPDATE.set(Boolean.TRUE);
    }
  }

  public static void setDuplicatesProcessingEnabled(boolean value) {
    if (value) {
      DISABLE_DUPLICATES_PROCESSING.remove();
    } else {
      DISABLE_DUPLICATES_PROCESSING.set(Boolean.TRUE);
    }
  }

  /**
   * Treats a missing or false value as enabled.
   */
  public static boolean isUpdateEnabled() {
    Boolean b = DISABLE_UPDATE.get();
    return b == null || !b;
  }

  public static boolean isDuplicatesProcessingEnabled() {
    Boolean disabled = DISABLE_DUPLICATES_PROCESSING.get();
    return disabled == null || !disabled;
  }

  public static Entity createDraft(final Entity owner, final Entity project) {
    return createDraft(owner, project, false);
  }

  /**
   * Creates a normal issue, then links it to owner as draft, which makes isDraft true; tmp and the
   * owner's markdown preference are stored on it.
   */
  public static Entity createDraft(final Entity owner, final Entity project, final boolean tmp) {
    Entity issue = constructor(owner, project);
    UndirectedAssociationSemantics.setManyToOne(owner, "draft", "draftOwner", issue);
    PrimitiveAssociationSemantics.set(issue, "tmp", tmp, Boolean.class);
    PrimitiveAssociationSemantics.set(issue, "usesMarkdown", Boolean.valueOf(((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).shouldUseMarkdown(owner)), Boolean.class);
    return issue;
  }

  /**
   * Drafts in the given project, identified by a non-null draftOwner.
   */
  public static Iterable<Entity> getDrafts(final Entity _project) {
    return QueryOperations.query(null, "Issue", new And(new LinkEqual("project", _project), new UnaryNot(new LinkEqual("draftOwner", null))));
  }

  public static Iterable<Entity> getNonDrafts() {
    return QueryOperations.query(null, "Issue", new LinkEqual("draftOwner", null));
  }

  /**
   * Returns the first non-draft issue linked through the given subtask associations, or null when
   * none exists.
   */
  public static Entity getParentIssue(final Set<String> subtaskAssociations, final Entity child) {
    Iterable<Entity> linked = IssueLinkPrototypeUtil.getLinkedIssues(child, subtaskAssociations);
    Iterator<Entity> itr = linked.iterator();
    // The finally block runs on the early return as well, so the iterator is disposed even when a
    // parent is found before the end.
    try {
      while (itr.hasNext()) {
        Entity issue = itr.next();
        if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue))) {
          return issue;
        }
      }
      return null;
    } finally {
      // release the underlying database iterator
      if (itr instanceof EntityIterator) {
        EntityIterator entityIterator = (EntityIterator) itr;
        if (entityIterator.shouldBeDisposed()) {
          entityIterator.dispose();
        }
      }
    }
  }

  /**
   * These three checks treat only null and the empty string as empty; a string of spaces counts as
   * a value.
   */
  public static boolean isEmptySummary(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyDescription(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmptyValue(final String str) {
    return str == null || str.length() == 0;
  }

}
