/*
 * Defines the stored comment type: creating comment entities, copying one comment onto another,
 * and managing who may see a comment through two many-to-many links, one to groups
 * ("permittedGroup") and one to users ("permittedUser"). A comment is secured when either link is
 * non-empty, and access is granted through either link. The static constructor methods look up the
 * instance registered by run() and delegate to _constructor, which checks disk space before
 * setting "created" and "text". Author, issue, access and attachment add/remove only check for a
 * null entity and then throw here.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class BaseCommentImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "BaseComment";

  public void run() {
    // Registers this instance under the type name "BaseComment", the same name the static
    // constructor methods use to look it up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String text, String _entityType_) {
    // Stamps the comment with the current time in milliseconds since the epoch, then uses the
    // explicit-timestamp overload.
    Entity entity = _constructor(text, System.currentTimeMillis(), _entityType_);
    return entity;
  }

  protected Entity _constructor(String text, Long created, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Runs the disk-space check after the entity exists but before any property is written, so a
    // failure stops creation before "created" or "text" is set.
    this.checkLicense(entity);
    PrimitiveAssociationSemantics.set(entity, "created", created);
    // Newlines in the text are normalised as the blob is stored.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", text);
    return entity;
  }

  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    String linkName = name;
    // Only the "permittedGroup" link gets a custom message; any other link name falls through to
    // the default violation.
    if ("permittedGroup".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return this.createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              // Combines the localized "BaseComment.permitted_group_in" message with a report on
              // the linked comments; hasMore tells the report whether more linked entities exist
              // than are listed.
              return ConstraintsErrorMessageUtil.createReportAboutComments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BaseComment.permitted_group_in", new Object[0]), linkedEntities, hasMore);
            }
          });
        }
      };
    }

    return new IncomingLinkViolation(linkName);
  }

  /**
   * Only "text" can be required, and whether it is depends on isCommentTextRequired; any other
   * property name gives false.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    if (name.equals("text")) {
      return isCommentTextRequired(entity);
    }
    return false;
  }

  /**
   * Never returns normally here: a null entity gives a NullPointerException and anything else an
   * UnsupportedOperationException. getIssue, isAccessible, addAttachment and removeAttachment
   * behave the same way.
   */
  public Entity getAuthor(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Entity getIssue(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isCommentTextRequired(Entity entity) {
    return true;
  }

  public boolean isAccessible(Entity user, Operation operation, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Copies text, access links and both timestamps from comment onto entity. The group and user
   * links are added to whatever entity already has; unlike setPermitted, nothing is cleared first.
   */
  public void copy(Entity comment, final Entity entity) {
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    Sequence.fromIterable(AssociationSemantics.getToMany(comment, "permittedGroup")).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedComments", it);
      }
    });
    Sequence.fromIterable(AssociationSemantics.getToMany(comment, "permittedUser")).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedUser", "visibleComments", it);
      }
    });
    PrimitiveAssociationSemantics.set(entity, "created", (Long) PrimitiveAssociationSemantics.get(comment, "created", null));
    PrimitiveAssociationSemantics.set(entity, "updated", (Long) PrimitiveAssociationSemantics.get(comment, "updated", null));
  }

  @Deprecated
  public Entity getPermittedGroup(Entity entity) {
    // Returns only the first permitted group even though the link can hold several; see
    // setPermitted for the multi-valued form.
    return QueryOperations.getFirst(AssociationSemantics.getToMany(entity, "permittedGroup"));
  }

  public boolean isSecured(Entity entity) {
    // A comment is secured when it has at least one permitted group or at least one permitted
    // user.
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedGroup"))) || !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedUser")));
  }

  public boolean isSecuredCommentAccessible(Entity user, Entity entity) {
    // Grants access in three cases: the comment has no groups and no users, the user is listed
    // directly, or the user's "groups" share at least one entry with the comment's permitted
    // groups. For example, a comment limited to group G is visible to a user whose groups are G
    // and H, but not to one whose only group is H.
    return QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedGroup")) && QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "permittedUser")) || QueryOperations.contains(AssociationSemantics.getToMany(entity, "permittedUser"), user) || !(QueryOperations.isEmpty(QueryOperations.intersect(AssociationSemantics.getToMany(entity, "permittedGroup"), AssociationSemantics.getToMany(user, "groups"))));
  }

  public void setPermittedGroup(Entity group, Entity entity) {
    // Both links are cleared first, so this replaces any earlier user or group restrictions.
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedComments");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleComments");
    // A null group or a group flagged "allUsersGroup" adds no link, leaving the comment unsecured
    // and visible to everyone.
    if (!(EntityOperations.equals(group, null)) && !(Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedComments", group);
    }
  }

  /**
   * Replaces both access lists. With two empty iterables the comment ends up with no restrictions.
   */
  public void setPermitted(Iterable<Entity> groups, Iterable<Entity> users, final Entity entity) {
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedComments");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleComments");
    Sequence.fromIterable(groups).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedGroup", "securedComments", it);
      }
    });
    Sequence.fromIterable(users).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(entity, "permittedUser", "visibleComments", it);
      }
    });
  }

  public void checkLicense(Entity entity) {
    // Despite its name, this only checks free disk space. The check runs while holding the lock on
    // the shared "charismaLicenseChecker" bean, so concurrent comment creations run it one at a
    // time.
    CharismaLicenseCheckerContainer charismaLicenseChecker = (CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker");
    synchronized (charismaLicenseChecker) {
      CharismaLicenseChecker.checkIsEnoughDiskSpace();
    }
  }

  public void addAttachment(Entity attachment, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void removeAttachment(Entity attachment, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getAttachments(Entity entity) {
    // Returns the attachments as "IssueAttachment" entities ordered by their "created" property,
    // with the sort's ascending flag set.
    return QueryOperations.query(AssociationSemantics.getToMany(entity, "attachments"), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  public Iterable<Entity> getAttachmentsUnsorted(Entity entity) {
    // Same link as getAttachments, but in the store's own order and without the query or sort.
    return AssociationSemantics.getToMany(entity, "attachments");
  }

  public boolean hasAttachments(Entity entity) {
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "attachments")));
  }

  public static Entity constructor(String text) {
    // Looks up the instance registered under "BaseComment" and creates an entity of that type
    // timestamped now.
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, __ENTITY_TYPE__);
  }

  public static Entity constructor(String text, Long created) {
    return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, created, __ENTITY_TYPE__);
  }
}
