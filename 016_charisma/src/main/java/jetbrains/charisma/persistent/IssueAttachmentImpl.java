/*
 * Manages issue attachment entities: it creates them from streams, uploaded disk items or files,
 * stamps them with an author and a creation time, and decides who may see or change them. One
 * instance is registered by run, and DnqUtils looks it up for each entity. Its methods take the
 * entity as their last argument and keep no per-entity state. The static checkAccess and
 * applyPermissions entry points lead to isAccessible, which checks the author, the comment, the
 * issue, the visibility restrictions and the project permissions, in that order. A before-flush
 * trigger refuses changed, non-empty visibility restrictions unless PermittedGroupUtil allows the
 * permitted groups.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.user.PasswordGenerator;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class IssueAttachmentImpl extends PersistentFileImpl {

  /**
   * Entity type name under which run registers this instance and under which the static
   * constructors look it up.
   */
  private static String __ENTITY_TYPE__ = "IssueAttachment";

  public IssueAttachmentImpl() {
    super();
  }

  /**
   * Registers this object as the persistent class instance for the entity type, which every
   * getPersistentClassInstance lookup in this class depends on.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /* Constructors */

  @Override
  protected Entity _constructor(final InputStream content, final String name, final String charset, final String mimeType, final String _entityType_) {
    // Each content-bearing constructor lets the base file class build the entity and then calls
    // init, so the disk-space check, the author and the creation time are applied.
    Entity it = super._constructor(content, name, charset, mimeType, _entityType_);
    init(it);
    return it;
  }

  @Override
  protected Entity _constructor(final DiskFileItem diskFileItem, final String _entityType_) {
    Entity it = super._constructor(diskFileItem, _entityType_);
    init(it);
    return it;
  }

  @Override
  protected Entity _constructor(final File file, final String name, final String _entityType_) {
    Entity it = super._constructor(file, name, _entityType_);
    init(it);
    return it;
  }

  @Override
  protected Entity _constructor(final String _entityType_) {
    // Passes a null stream and a null name and never calls init, so an attachment made this way
    // gets no author, no creation time and no disk-space check here.
    Entity it = super._constructor((InputStream) null, null, _entityType_);
    return it;
  }


  /**
   * Only the "author" link gets a custom description, built from a localized prefix and the linked
   * entities; violations on any other link use the default IncomingLinkViolation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("author".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return this.createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity linkedAggregation, boolean isLast) {
              return ConstraintsErrorMessageUtil.createReportAboutAttachments(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("IssueAttachment.author_of_attachments_in"), linkedEntities, isLast);
            }
          });
        }
      };
    } else {
      return new IncomingLinkViolation(linkName);
    }
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity e) {
    // The base trigger runs before the visibility checks below.
    super.executeBeforeFlushTrigger(e);
    final boolean permittedGroupsChanged = EntityOperations.hasChanges((TransientEntity)(e), "permittedGroup");
    final boolean permittedUsersChanged = EntityOperations.hasChanges((TransientEntity)(e), "permittedUser");
    // If either restriction set changed and PermittedGroupUtil accepts the current permitted
    // groups, the flush goes ahead; only the groups are passed, even when only the users changed.
    if ((permittedGroupsChanged || permittedUsersChanged) && (PermittedGroupUtil.isPermittedGroupAllowed(AssociationSemantics.<Entity>getToMany(e, "permittedGroup")))) {
      return;
    }
    // Otherwise a changed set that is still non-empty is refused, while clearing a set is let
    // through; for example, changing the groups to none makes isEmpty true and nothing is thrown.
    if (permittedGroupsChanged && !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(e, "permittedGroup")))) {
      // A removed entity is not attached to the validation exception; for a live one the transient
      // entity is passed along with the localized message.
      throw (EntityOperations.isRemoved(e) ?
        new ConstraintsValidationException(new UserConstraintValidationException(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("IssueAttachment.You_can_t_set_permitted_group_to_attachment_due_to_license_restrictions"))) :
        new ConstraintsValidationException(new UserConstraintValidationException(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("IssueAttachment.You_can_t_set_permitted_group_to_attachment_due_to_license_restrictions"), (TransientEntity)(e)))
      );
    }
    // Permitted users go through the same check and use the same message key as the groups.
    if (permittedUsersChanged && !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(e, "permittedUser")))) {
      throw (EntityOperations.isRemoved(e) ?
        new ConstraintsValidationException(new UserConstraintValidationException(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("IssueAttachment.You_can_t_set_permitted_group_to_attachment_due_to_license_restrictions"))) :
        new ConstraintsValidationException(new UserConstraintValidationException(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("IssueAttachment.You_can_t_set_permitted_group_to_attachment_due_to_license_restrictions"), (TransientEntity)(e)))
      );
    }
  }

  public void setContent(final InputStream value, final Entity entity) {
    // The disk-space check runs before the blob is written, so an exception from it leaves the
    // stored content unchanged.
    DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(entity, "IssueAttachment").checkLicenseSpaceLimitation(entity);
    PrimitiveAssociationSemantics.<Object>setBlob(entity, "content", value);
  }

  /**
   * Called by the content-bearing constructors: it checks disk space, sets the author to the
   * current user and sets created to the current time in milliseconds.
   */
  public void init(final Entity entity) {
    DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(entity, "IssueAttachment").checkLicenseSpaceLimitation(entity);
    DirectedAssociationSemantics.<Entity>setToOne(entity, "author", ServiceLocator.<CurrentUserProvider>getBean("currentUser").get());
    PrimitiveAssociationSemantics.set(entity, "created", System.currentTimeMillis());
  }

  private void checkLicenseSpaceLimitation(final Entity entity) {
    // Synchronizes on the license checker bean so that concurrent callers run the disk-space check
    // one at a time.
    synchronized ((ServiceLocator.<CharismaLicenseCheckerContainer>getBean("charismaLicenseChecker"))) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
    }
  }

  /**
   * Falls back from updated to created and then to 0, so the result is never null; an attachment
   * created at 1000 and never updated returns 1000.
   */
  @NotNull
  public Long getUpdated(final Entity entity) {
    Long updated = PrimitiveAssociationSemantics.<Long>get(entity, "updated", null);
    if (updated == null) {
      updated = PrimitiveAssociationSemantics.<Long>get(entity, "created", null);
    }
    if (updated == null) {
      return 0L;
    }
    return updated;
  }

  /**
   * The checks run in order, and the first one that decides returns; a null user is treated as the
   * guest.
   */
  public boolean isAccessible(Entity currentUser, final Operation operation, final Entity entity) {
    Entity issue = AssociationSemantics.<Entity>getToOne(entity, "issue");
    // When no user is given, the guest is used instead, and a banned guest is refused at once.
    if (EntityOperations.equals(currentUser, null)) {
      currentUser = ServiceLocator.<UserService>getBean("userService").getGuest();
      if (DnqUtils.<UserImpl>getPersistentClassInstance(currentUser, "User").isBanned(currentUser)) {
        return false;
      }
    }
    // The author is granted every operation without the comment, issue, visibility or permission
    // checks.
    if (EntityOperations.equals(currentUser, AssociationSemantics.<Entity>getToOne(entity, "author"))) {
      return true;
    }
    // An attachment on a comment requires that the user can read that comment.
    if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "comment"), null) && !DnqUtils.<BaseCommentImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "comment"), "BaseComment").isAccessible(currentUser, Operation.READ, AssociationSemantics.<Entity>getToOne(entity, "comment"))) {
      return false;
    }
    // An attachment on an issue requires that the user can read the issue.
    if (!EntityOperations.equals(issue, null) && !DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").isAccessible(Operation.READ, currentUser, issue)) {
      return false;
    }
    // After the visibility check, READ needs nothing more; any other operation needs the
    // IssueAttachment permission in the issue's project, or the global permission when there is no
    // issue.
    if (DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(entity, "IssueAttachment").isSecuredAttachmentAccessible(currentUser, issue, entity)) {
      if (!(EntityOperations.equals(issue, null))) {
        return (operation == Operation.READ) || DnqUtils.<UserImpl>getPersistentClassInstance(currentUser, "User").hasPermission("IssueAttachment", operation, AssociationSemantics.<Entity>getToOne(issue, "project"), currentUser);
      } else {
        return (operation == Operation.READ) || DnqUtils.<UserImpl>getPersistentClassInstance(currentUser, "User").hasPermission("IssueAttachment", operation, currentUser);
      }
    } else {
      return false;
    }
  }

  /**
   * Returns true in any of four cases: the user holds READ_HIDDEN_STUFF in the issue's project,
   * the attachment has no restrictions, the user is listed directly, or the user shares a group
   * with it; for example, permitted group {A} and user groups {A, B} intersect, so the result is
   * true.
   */
  public boolean isSecuredAttachmentAccessible(final Entity currentUser, final Entity issue, final Entity entity) {
    if (!(EntityOperations.equals(issue, null)) && DnqUtils.<UserImpl>getPersistentClassInstance(currentUser, "User").hasPermission(Permission.READ_HIDDEN_STUFF, AssociationSemantics.<Entity>getToOne(issue, "project"), currentUser)) {
      return true;
    }
    if (QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "permittedGroup")) && QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "permittedUser"))) {
      return true;
    }
    if (QueryOperations.contains(AssociationSemantics.<Entity>getToMany(entity, "permittedUser"), currentUser)) {
      return true;
    }
    return !(QueryOperations.isEmpty(QueryOperations.intersect(AssociationSemantics.<Entity>getToMany(entity, "permittedGroup"), AssociationSemantics.<Entity>getToMany(currentUser, "groups"))));
  }

  /**
   * Generates and stores an access code on the first call, when none is stored or the stored one
   * is empty; later calls return the same stored value.
   */
  public String getAccessCode(final Entity entity) {
    if (isEmpty_m09u9q_a0a0n(PrimitiveAssociationSemantics.<String>get(entity, "accessCode", String.class, null))) {
      PrimitiveAssociationSemantics.set(entity, "accessCode", PasswordGenerator.generate(), String.class);
    }
    return PrimitiveAssociationSemantics.<String>get(entity, "accessCode", String.class, null);
  }

  /**
   * False is stored as null, so an unset draft flag and false read back the same.
   */
  public void setDraft(final boolean value, final Entity entity) {
    if (value) {
      PrimitiveAssociationSemantics.set(entity, "draft", true, Boolean.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "draft", null);
    }
  }

  /**
   * Replaces both restriction sets with at most one group; a null group, or a group flagged
   * allUsersGroup, leaves the attachment unrestricted.
   */
  public void setPermittedGroup(final Entity newValue, final Entity entity) {
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedAttachments");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleAttachments");
    if (!(EntityOperations.equals(newValue, null)) && !(PrimitiveAssociationSemantics.<Boolean>get(newValue, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedAttachments", newValue);
    }
  }

  /**
   * Clears both sets and then links every given group and user, keeping the reverse links
   * securedAttachments and visibleAttachments in step.
   */
  public void setPermitted(final Iterable<Entity> groups, final Iterable<Entity> users, final Entity entity) {
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedAttachments");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleAttachments");
    Sequence.fromIterable((groups)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity __addallit__) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedAttachments", __addallit__);
      }
    });
    Sequence.fromIterable((users)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity __addallit__) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedUser", "visibleAttachments", __addallit__);
      }
    });
  }

  /**
   * An attachment counts as secured when either restriction set is non-empty, the same condition
   * isSecuredAttachmentAccessible uses to grant access to everyone.
   */
  public boolean isSecured(final Entity entity) {
    return !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "permittedGroup"))) || !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "permittedUser")));
  }

  /**
   * Overwrites size, MIME type and content, clears metaData and sets the charset to UTF-8; the
   * blob is written directly, not through setContent, so no disk-space check runs here.
   */
  public void updateFromBase64(final Base64Attach base64Attach, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "size", base64Attach.getSize(), Long.class);
    PrimitiveAssociationSemantics.set(entity, "mimeType", base64Attach.getMimeType(), String.class);
    PrimitiveAssociationSemantics.<InputStream>setBlob(entity, "content", base64Attach.getContent());
    PrimitiveAssociationSemantics.set(entity, "metaData", null, String.class);
    PrimitiveAssociationSemantics.set(entity, "charset", "UTF-8", String.class);
    // The extension comes from the MIME type with the slash turned into a dot, for example
    // "image/png" becomes "image.png", which gives "png".
    String extension = FilenameUtils.getExtension(PrimitiveAssociationSemantics.<String>get(entity, "mimeType", String.class, null).replaceAll("/", "."));
    // If no extension is found, the previously stored extension is kept.
    if (extension != null && extension.length() > 0) {
      PrimitiveAssociationSemantics.set(entity, "extension", extension, String.class);
    }
    // Thumbnails linked to this file through imageFile are deleted, since they were built from the
    // old content.
    if (isImage(entity)) {
      for (Entity thumb : Sequence.fromIterable(QueryOperations.<Entity>query(null, "AttachmentThumbnail", new LinkEqual("imageFile", entity)))) {
        EntityOperations.remove(thumb);
      }
    }
  }

  /**
   * Appends the getUpdated timestamp, for example "&updated=1000", so the URL changes whenever the
   * attachment is updated.
   */
  public String getUrl(final Entity entity) {
    StringBuilder sb = new StringBuilder(UrlUtil.getPersistentFileUrl(entity, null, null, true));
    sb.append("&updated=").append(DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(entity, "IssueAttachment").getUpdated(entity));
    return sb.toString();
  }

  /* -------------------------------------- Functional API -------------------------------------- */

  public static Entity constructor(final InputStream content, final String name, final String charset, final String mimeType) {
    // The static constructors fetch the registered instance with a null entity and delegate to the
    // matching protected constructor.
    return DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__).
      _constructor(content, name, charset, mimeType, __ENTITY_TYPE__);
  }

  public static Entity constructor(final DiskFileItem diskFileItem) {
    return DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__).
      _constructor(diskFileItem, __ENTITY_TYPE__);
  }

  public static Entity constructor(final File file, final String name) {
    return DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__).
      _constructor(file, name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__).
      _constructor(__ENTITY_TYPE__);
  }

  /**
   * Defaults to READ and, through the next overload, to the current user.
   */
  public static boolean checkAccess(final Entity issueAttachment) {
    return IssueAttachmentImpl.checkAccess(issueAttachment, Operation.READ);
  }

  public static boolean checkAccess(final Entity issueAttachment, final Operation operation) {
    return IssueAttachmentImpl.checkAccess(issueAttachment, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), operation);
  }

  public static boolean checkAccess(final Entity issueAttachment, final Entity currentUser, final Operation operation) {
    // Entities that are not IssueAttachments pass the check unconditionally.
    return (DnqUtils._instanceOf(issueAttachment, "IssueAttachment") ?
      DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(issueAttachment, "IssueAttachment").isAccessible(currentUser, operation, issueAttachment) :
      true
    );
  }

  /**
   * Uses the current user from the currentUser bean.
   */
  public static boolean canCreateAttachment(final Entity issue) {
    return IssueAttachmentImpl.canCreateAttachment(issue, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get());
  }

  public static boolean canCreateAttachment(final Entity issue, final Entity currentUser) {
    // The user must be able to read the issue, and then needs the CREATE permission on
    // IssueAttachment in the issue's project.
    if (!(EntityOperations.equals(issue, null)) && !DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").isAccessible(Operation.READ, currentUser, issue)) {
      return false;
    }
    return DnqUtils.<UserImpl>getPersistentClassInstance(currentUser, "User").hasPermission("IssueAttachment", Operation.CREATE, AssociationSemantics.<Entity>getToOne(issue, "project"), currentUser);
  }

  public static Iterable<Entity> applyPermissions(final Iterable<Entity> issueAttachments) {
    return IssueAttachmentImpl.applyPermissions(issueAttachments, Operation.READ);
  }

  public static Iterable<Entity> applyPermissions(final Iterable<Entity> issueAttachments, final Operation operation) {
    return IssueAttachmentImpl.applyPermissions(issueAttachments, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), operation);
  }

  public static Iterable<Entity> applyPermissions(final Iterable<Entity> issueAttachments, final Entity currentUser, final Operation operation) {
    // Keeps each element that passes checkAccess for the given user and operation; elements that
    // are not IssueAttachments are therefore always kept.
    Iterable<Entity> result = Sequence.fromIterable((issueAttachments)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return IssueAttachmentImpl.checkAccess(it, currentUser, operation);
      }
    });
    return result;
  }

  public static void moveAttachments(final Entity sourceIssue, final Entity targetIssue) {
    // For each attachment, it unlinks it from the source's list, adds it to the target's list and
    // repoints its issue link, so both sides of the link stay consistent.
    Sequence.fromIterable((AssociationSemantics.<Entity>getToMany(sourceIssue, "attachments"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(sourceIssue, "attachments", it);
        DirectedAssociationSemantics.createToMany(targetIssue, "attachments", it);
        DirectedAssociationSemantics.setToOne(it, "issue", targetIssue);
      }
    });
  }

  @Nullable
  public static Entity fromBase64(final Base64Attach base64) {
    // Goes through the stream constructor, so init runs and the space check, author and creation
    // time apply; the size is then set from the payload with charset UTF-8.
    Entity attach = IssueAttachmentImpl.constructor(base64.getContent(), base64.getName(), "UTF-8", base64.getMimeType());
    PrimitiveAssociationSemantics.set(attach, "size", base64.getSize(), Long.class);
    return attach;
  }

  /**
   * Treats both null and the empty string as empty, which is how getAccessCode decides whether to
   * generate a code.
   */
  public static boolean isEmpty_m09u9q_a0a0n(final String str) {
    return (str == null || str.length() == 0);
  }
}
