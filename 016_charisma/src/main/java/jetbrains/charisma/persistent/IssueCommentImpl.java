/*
 * Persistent behaviour for issue comment entities. Most instance methods take the comment Entity
 * as a parameter, and run registers this instance under "IssueComment", the type name the static
 * constructor overloads use to look it up and reach the matching _constructor. The before-flush
 * trigger enforces license and service-user rules, refreshes the owning issue's comment count, and
 * rejects new comments on drafts. isAccessible and isSecuredCommentAccessible decide access per
 * comment. applyReadPermissions and gatherCommentsOfProjects apply the same kind of filtering to
 * whole comment queries. Deletion is normally soft, through the "deleted" flag that getText, the
 * trigger and restore all read or write.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.url.UrlUtil;

public class IssueCommentImpl extends BaseCommentImpl {

  /**
   * Entity type name that run registers this instance under and that every static constructor
   * passes to getPersistentClassInstance.
   */
  private static String __ENTITY_TYPE__ = "IssueComment";
  protected static Log log = LogFactory.getLog(IssueCommentImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    // The base constructor receives null text, so a comment built this way starts with no body.
    Entity entity = super._constructor(null, _entityType_);

    return entity;
  }

  protected Entity _constructor(String text, Entity author, String _entityType_) {
    Entity entity = super._constructor(text, _entityType_);

    DirectedAssociationSemantics.setToOne(entity, "author", author);
    return entity;
  }

  protected Entity _constructor(String text, Entity author, Entity issue, String _entityType_) {
    Entity entity = super._constructor(text, _entityType_);

    DirectedAssociationSemantics.setToOne(entity, "author", author);
    // Adds the new comment to the issue's "comments" aggregation and sets its reverse "issue" link
    // in one call, so the comment is owned by that issue.
    AggregationAssociationSemantics.setManyToOne(issue, "comments", "issue", entity);

    return entity;
  }

  protected Entity _constructor(final Entity comment, String _entityType_) {
    // Copy constructor: the new comment takes the source's text blob, markdown flag and base-class
    // data via copy.
    Entity entity = super._constructor(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"), _entityType_);
  
    PrimitiveAssociationSemantics.set(entity, "usesMarkdown", (Comparable) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null), Boolean.class);
    copy(comment, entity);
    // The copy's author comes from the source's "owner" link, not from its "author" link.
    DirectedAssociationSemantics.setToOne(entity, "author", AssociationSemantics.<Entity>getToOne(comment, "owner"));
    // The copy is attached to the same issue as the source.
    AggregationAssociationSemantics.setManyToOne(AssociationSemantics.<Entity>getToOne(comment, "issue"), "comments", "issue", entity);
    // "created" is set to the current time, so the copy does not keep the source's creation time.
    PrimitiveAssociationSemantics.set(entity, "created", Long.valueOf(System.currentTimeMillis()));

    return entity;
  }

  /**
   * For the link names "author" and "updatedBy", the returned violation describes the linked
   * comments with a localized per-type message. Any other name gets a plain IncomingLinkViolation
   * without a custom description.
   */
  public IncomingLinkViolation createIncomingLinkViolation(final String name) {

    final String linkName = name;
    if ("author".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            @Override
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutComments(
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.comment_author_in"),
                linkedEntities, hasMore);
            }
          });
        }
      };
    }
    if ("updatedBy".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            @Override
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutComments(
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.user_who_has_updated_comments_in"),
                linkedEntities, hasMore);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * Only "text" can be required, and only when isCommentTextRequired says so for this entity.
   * Every other property is optional.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    if (name.equals("text")) {
      return isCommentTextRequired(entity);
    }
    return false;
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    // Granting the all-users group makes the comment unrestricted, so both restriction links are
    // cleared together with their reverse links. This runs before the license check, so such a
    // change leaves both lists empty and does not trip it.
    if (QueryOperations.contains(AssociationSemantics.<Entity>getToMany(entity, "permittedGroup"), (Entity) ServiceLocator.getBean("allUsersGroup"))) {
      UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedComments");
      UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleComments");
    }
    // permitted group and permitted user can't be set when the license doesn't allow it
    if (!(UserGroupImpl.isPermittedGroupChangeAllowed())) {
      // The check only fails when a restriction link changed and still holds entries, so clearing
      // restrictions stays allowed even without the license.
      if ((EntityOperations.hasChanges((TransientEntity) entity, "permittedUser") && !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "permittedUser")))) ||
        (EntityOperations.hasChanges((TransientEntity) entity, "permittedGroup") && !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "permittedGroup"))))) {
        // For a removed entity the exception is raised without the entity attached. Otherwise the
        // entity is passed so the error can refer to it.
        throw (EntityOperations.isRemoved(entity) ?
          new ConstraintsValidationException(new UserConstraintValidationException(
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.You_can_t_set_permitted_group_to_issue_comment_due_to_license_restrictions"))) :
          new ConstraintsValidationException(new UserConstraintValidationException(
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.You_can_t_set_permitted_group_to_issue_comment_due_to_license_restrictions"), (TransientEntity) entity)));
      }
    }
    // service user can't create comments
    if (EntityOperations.isNew(entity) && ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "author"), "User")).isService(AssociationSemantics.<Entity>getToOne(entity, "author"))) {
      // Applies only to new comments, so comments that already exist are not rejected here even if
      // their author is a service user.
      throw new LogicException("Service users are not permitted to create comments. Consider using regular user account instead.");
    }
    // A creation, a change of visibility restrictions, or a toggle of the deleted flag can each
    // change how many comments the issue shows, so the count is recomputed in each of these cases.
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "permittedGroup") || EntityOperations.hasChanges((TransientEntity) entity, "permittedUser") || EntityOperations.hasChanges((TransientEntity) entity, "deleted")) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "issue"), "Issue")).updateCommentsCount(AssociationSemantics.<Entity>getToOne(entity, "issue"));
    }
    // A new comment on a draft issue is rejected unless becomesReported returns true for that
    // issue. The exception follows the same removed/not-removed split as the license check.
    if (EntityOperations.isNew(entity) && ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "issue"), "Issue")).isDraft(AssociationSemantics.<Entity>getToOne(entity, "issue")) && ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "issue"), "Issue")).becomesReported(AssociationSemantics.<Entity>getToOne(entity, "issue")) == false) {
      throw (EntityOperations.isRemoved(entity) ?
        new ConstraintsValidationException(new UserConstraintValidationException(
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.Comment_cannot_be_added_to_draft"))) :
        new ConstraintsValidationException(new UserConstraintValidationException(
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.Comment_cannot_be_added_to_draft"), (TransientEntity) entity)));
    }
    // Soft delete and restore both flip "deleted", so either one triggers an update of the owning
    // issue.
    if (EntityOperations.hasChanges((TransientEntity) entity, "deleted")) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "issue"), "Issue")).update(AssociationSemantics.<Entity>getToOne(entity, "issue"));
    }
  }

  public Entity getAuthor(Entity entity) {
    return AssociationSemantics.<Entity>getToOne(entity, "author");
  }

  /**
   * The attachment is first marked as non-draft, then linked to this comment, and finally also
   * added to the comment's issue, so it appears in both places.
   */
  public void addAttachment(final Entity attachment, Entity entity) {
    ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setDraft(false, attachment);
    UndirectedAssociationSemantics.createOneToMany(entity, "attachments", "comment", attachment);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(entity, "IssueComment")).getIssue(entity), "Issue")).addAttachment(attachment, ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(entity, "IssueComment")).getIssue(entity));
  }

  /**
   * Delegates entirely to the owning issue's removeAttachment. The comment's own "attachments"
   * link is not touched here.
   */
  public void removeAttachment(final Entity attachment, Entity entity) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(entity, "IssueComment")).getIssue(entity), "Issue")).removeAttachment(attachment, ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(entity, "IssueComment")).getIssue(entity));
  }

  @NotNull
  public Long getUpdated(Entity entity) {
    // Falls back to "created" when "updated" is unset. For example, a comment created at time 1000
    // and never edited reports 1000.
    return (DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(entity, "updated", null)) ?
      (Long) PrimitiveAssociationSemantics.get(entity, "created", null) :
      (Long) PrimitiveAssociationSemantics.get(entity, "updated", null));
  }

  public String getText(Entity entity) {
    // A soft-deleted comment shows a localized placeholder instead of its text. The stored blob is
    // left intact, so restore brings the text back.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, Boolean.valueOf(false))) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.Comment_was_deleted");
    }
    return PrimitiveAssociationSemantics.getBlobAsString(entity, "text");
  }

  public Entity getUpdatedBy(Entity entity) {
    // Falls back to the author when no separate updater is recorded.
    return (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "updatedBy"), null) ?
      AssociationSemantics.<Entity>getToOne(entity, "author") :
      AssociationSemantics.<Entity>getToOne(entity, "updatedBy"));
  }

  public void delete(Entity entity) {
    // Soft delete only sets the flag. The flush trigger then updates the issue's comment count and
    // the issue itself.
    PrimitiveAssociationSemantics.set(entity, "deleted", Boolean.valueOf(true), Boolean.class);
  }

  public void restore(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "deleted", Boolean.valueOf(false), Boolean.class);
  }

  public void deletePermanently(Entity entity) {
    // Removes the entity outright, unlike delete, which can be undone by restore.
    EntityOperations.remove(entity);
  }

  public Entity getIssue(Entity entity) {
    return AssociationSemantics.<Entity>getToOne(entity, "issue");
  }

  public String getReplyText(Entity entity) {
    // Reads the raw blob rather than getText, so the stored text is quoted even for a soft-deleted
    // comment. For example, "hi" becomes {quote}, hi, {quote}, each on its own line, ending with
    // the platform line separator.
    return String.format("{quote}%n%s%n{quote}%n", PrimitiveAssociationSemantics.getBlobAsString(entity, "text"));
  }

  public boolean isAccessible(Entity entity) {
    // Convenience overload: checks READ for the current user.
    return isAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Operation.READ, entity);
  }

  public boolean isAccessible(Operation operation, Entity entity) {
    return isAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), operation, entity);
  }

  /**
   * Any check fails when the user or the comment is removed. The author may always read their own
   * comment, and the author's other operations go to the permission check unchanged. Other users
   * need secured-comment access to read. Their UPDATE and DELETE are mapped to UPDATE_NOT_OWN and
   * DELETE_NOT_OWN, which are then checked against the issue's project.
   */
  public boolean isAccessible(Entity user, Operation operation, Entity entity) {
    if (!(EntityOperations.isRemoved(user)) && !(EntityOperations.isRemoved(entity))) {
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "author"), user)) {
        if (operation == Operation.READ) {
          return true;
        }
      } else {
        if (operation == Operation.READ && !(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(entity, "IssueComment")).isSecuredCommentAccessible(user, entity))) {
          return false;
        }
        if (operation == Operation.UPDATE) {
          operation = Operation.UPDATE_NOT_OWN;
        }
        if (operation == Operation.DELETE) {
          operation = Operation.DELETE_NOT_OWN;
        }
      }
      // A null operation is denied rather than passed to hasPermission.
      return operation != null && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueComment", operation, AssociationSemantics.<Entity>getToOne(this.getIssue(entity), "project"), user);
    }
    return false;
  }

  /*
  * Users allowed to read hidden stuff in the issue's project can see secured comments;
  * everyone else is checked by the base rule.
  */
  public boolean isSecuredCommentAccessible(Entity user, Entity entity) {
    // When the issue has no project, no project permission can be checked, so a warning is logged
    // and only the base rule decides.
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(entity, "issue"), "project"), null)) {
      if (log.isWarnEnabled()) {
        log.warn("No project can be found for an issue comment " + entity.getId());
      }
      return super.isSecuredCommentAccessible(user, entity);
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_HIDDEN_STUFF, AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(entity, "issue"), "project"), user) || super.isSecuredCommentAccessible(user, entity);
  }

  /**
   * Builds the issue page URI inside a non-local builder thread context. The finally block closes
   * that context even if URI building throws. The comment id is then appended as a "#comment="
   * fragment.
   */
  public String getUrl(Entity entity) {
    Entity issue = AssociationSemantics.<Entity>getToOne(entity, "issue");
    String tmp = null;
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      tmp = UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
    } finally {
      BuilderThreadContext.close();
    }

    return tmp + "#comment=" + entity.getId();
  }

  public String getReplyUrl(Entity entity) {
    // Unlike getUrl, this opens no builder thread context and adds no fragment. The comment is
    // instead passed as a "replyTo" query parameter next to the issue id.
    String tmp = UrlUtil.getHtmlTemplateUri("Issue", "issueId",
      new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(entity), "Issue")).getId(getIssue(entity)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
      new QueryParameter("replyTo", entity, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
    return tmp;
  }

  public boolean isLogicallyDeleted(Entity entity) {
    Boolean logicallyDeleted = null;
    logicallyDeleted = (Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, null);
    return logicallyDeleted;
  }

  public static Entity constructor() {
    // Static factories resolve the registered instance by type name with a null entity and
    // delegate to the matching _constructor overload.
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String text, Entity author) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, __ENTITY_TYPE__);
  }

  public static Entity constructor(String text, Entity author, Entity issue) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, issue, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity comment) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(comment, __ENTITY_TYPE__);
  }

  /**
   * Builds the set of comments the user may read, then intersects it with the given comments. The
   * set is the user's own comments, plus every comment in projects where the user can read
   * comments and hidden items, plus comments in projects where the user can read comments only,
   * after filtering by Permissions.apply.
   */
  public static Iterable<Entity> applyReadPermissions(Iterable<Entity> comments, Entity user) {
    final Iterable<Entity> projectsWhereICanReadComments = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(user, Permission.READ_COMMENT, false);
    // The intersection is materialised as a list because it is tested for emptiness and then
    // iterated again inside gatherCommentsOfProjects.
    final Iterable<Entity> projectsWhereICanSeeHiddenThings = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.intersect(projectsWhereICanReadComments, ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(user, Permission.READ_HIDDEN_STUFF, false)))).toListSequence();
    // Projects where comments are readable but hidden items are not, so their comments still need
    // per-comment filtering.
    final Iterable<Entity> iCanReadTheseProjectsComments = QueryOperations.exclude(projectsWhereICanReadComments, projectsWhereICanSeeHiddenThings);
    // The total project count lets gatherCommentsOfProjects choose between a union of a few
    // projects and an exclusion of a few.
    final int totalCount = QueryOperations.getSize(QueryOperations.queryGetAll("Project"));
    Iterable<Entity> result = QueryOperations.query(null, "IssueComment", new LinkEqual("author", user));
    // Empty project sets are skipped so no needless union is built.
    if (!(QueryOperations.isEmpty(projectsWhereICanSeeHiddenThings))) {
      result = QueryOperations.union(result, gatherCommentsOfProjects(projectsWhereICanSeeHiddenThings, totalCount));
    }
    if (!(QueryOperations.isEmpty(iCanReadTheseProjectsComments))) {
      result = QueryOperations.union(result, ((Permissions) ServiceLocator.getBean("permissions")).apply(user, true, gatherCommentsOfProjects(iCanReadTheseProjectsComments, totalCount)));
    }
    return QueryOperations.intersect(result, comments);
  }

  private static Iterable<Entity> gatherCommentsOfProjects(final Iterable<Entity> projects, final int totalProjects) {
    Iterable<Entity> result;
    final int projectsCount = QueryOperations.getSize(projects);
    // union the few permitted projects, or exclude the few others from all comments
    if (projectsCount < totalProjects / 2) {
      result = QueryOperations.empty("IssueComment");
      for (Entity project : projects) {
        result = QueryOperations.union(result, QueryOperations.query(null, "IssueComment", new LinkEqual("project", project)));
      }
    } else {
      result = QueryOperations.queryGetAll("IssueComment");
      for (Entity project : QueryOperations.exclude(QueryOperations.queryGetAll("Project"), projects)) {
        result = QueryOperations.exclude(result, QueryOperations.query(null, "IssueComment", new LinkEqual("project", project)));
      }
    }
    return result;
  }

  public static Iterable<Entity> whereCommentedBy(Iterable<Entity> issues, Entity author) {
    // Starts from every comment by the author. Anyone other than the author sees only the comments
    // their own read permissions allow.
    Iterable<Entity> comments = QueryOperations.query(null, "IssueComment", new LinkEqual("author", author));
    Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (!(EntityOperations.equals(author, currentUser))) {
      comments = applyReadPermissions(comments, currentUser);
    }
    // Maps the visible comments to their distinct issues and keeps only those also present in the
    // given issues.
    return QueryOperations.intersect(issues, QueryOperations.selectDistinct(comments, "issue"));
  }

  public static boolean isCommentedBy(Entity issue, Entity author) {
    return QueryOperations.contains(getCommenters(issue), author);
  }

  public static Iterable<Entity> getCommenters(Entity issue) {
    // Distinct authors across all comments of the issue, with no read-permission filtering.
    return QueryOperations.selectDistinct(QueryOperations.query(null, "IssueComment", new LinkEqual("issue", issue)), "author");
  }
}
