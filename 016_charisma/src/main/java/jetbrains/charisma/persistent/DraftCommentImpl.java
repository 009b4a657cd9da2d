/*
 * Persistent-class implementation for draft comments, which are unsaved comments linked to an
 * owner and an issue. A draft starts with empty text, a creation time and the owner's markdown
 * preference. Attachments added to a draft are flagged as drafts and already linked to the issue.
 * report() turns the draft into a real issue comment, moves its attachments over, updates the
 * issue and then empties the draft so the same entity can be reused. Only the owner may access a
 * draft. run() registers the instance so the static helpers can resolve it.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.InputStream;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.NotNull;

public class DraftCommentImpl extends BaseCommentImpl {
  private static String __ENTITY_TYPE__ = "DraftComment";

  public DraftCommentImpl() {
  }

  /**
   * Registers this instance as the persistent class for "DraftComment", which
   * getPersistentClassInstance then returns in the static factories.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The owner is the current user; usesMarkdown is set only when the owner link ends up non-null
   * after the assignment.
   */
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor("", _entityType_);
    UndirectedAssociationSemantics.setManyToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "draftComments", "owner", entity);
    PrimitiveAssociationSemantics.set(entity, "created", System.currentTimeMillis());
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "owner"), null)) {
      PrimitiveAssociationSemantics.set(entity, "usesMarkdown", ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "owner"), "User")).shouldUseMarkdown(AssociationSemantics.getToOne(entity, "owner")), Boolean.class);
    }
    return entity;
  }

  /**
   * The owner and issue are given explicitly, and the text starts as an empty blob.
   */
  protected Entity _constructor(Entity owner, Entity issue, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(owner, "draftComments", "owner", entity);
    DirectedAssociationSemantics.setToOne(entity, "issue", issue);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", "");
    PrimitiveAssociationSemantics.set(entity, "created", System.currentTimeMillis());
    PrimitiveAssociationSemantics.set(entity, "usesMarkdown", ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).shouldUseMarkdown(owner), Boolean.class);
    return entity;
  }

  /**
   * Only "text" can be required, and isCommentTextRequired returns false, so no property of a
   * draft is ever required.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    if (name.equals("text")) {
      return isCommentTextRequired(entity);
    }
    return false;
  }

  public Entity getIssue(Entity entity) {
    return AssociationSemantics.getToOne(entity, "issue");
  }

  public Entity getAuthor(Entity entity) {
    return AssociationSemantics.getToOne(entity, "owner");
  }

  /**
   * The attachment is flagged as a draft, linked to this draft through attachments/comment, and
   * pointed at the draft's issue.
   */
  public void addAttachment(Entity attachment, Entity entity) {
    ((IssueAttachmentImpl) (DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment"))).setDraft(true, attachment);
    UndirectedAssociationSemantics.createOneToMany(entity, "attachments", "comment", attachment);
    DirectedAssociationSemantics.setToOne(attachment, "issue", ((DraftCommentImpl) (DnqUtils.getPersistentClassInstance(entity, "DraftComment"))).getIssue(entity));
  }

  /**
   * The attachment is not deleted: it is unlinked, its content blob is dropped and it is marked
   * removed.
   */
  public void removeAttachment(Entity attachment, Entity entity) {
    UndirectedAssociationSemantics.removeOneToMany(entity, "attachments", "comment", attachment);
    PrimitiveAssociationSemantics.setBlob(attachment, "content", ((InputStream) null));
    PrimitiveAssociationSemantics.set(attachment, "removed", true, Boolean.class);
  }

  /**
   * After the base fields are copied, owner and issue are copied as well, but only when the source
   * is itself a draft.
   */
  public void copy(Entity from, Entity to) {
    super.copy(from, to);
    if (DnqUtils._instanceOf(from, "DraftComment")) {
      Entity source = DnqUtils.cast(from, "DraftComment");
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(source, "owner"), "draftComments", "owner", to);
      DirectedAssociationSemantics.setToOne(to, "issue", AssociationSemantics.getToOne(source, "issue"));
    }
  }

  /**
   * clear runs last because it drops the text and the attachment links that the comment
   * construction and moveAttachmentsToIssue read; the draft entity survives, emptied, and the new
   * comment is returned.
   */
  public Entity report(Entity entity) {
    Entity comment = IssueCommentImpl.constructor(entity);
    moveAttachmentsToIssue(comment, entity);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "issue"), "Issue")).update(AssociationSemantics.getToOne(entity, "issue"));
    clear(entity);
    return comment;
  }

  /**
   * The operation is ignored; access is granted only when the user is the draft's owner.
   */
  public boolean isAccessible(Entity user, Operation operation, Entity entity) {
    return EntityOperations.equals(user, AssociationSemantics.getToOne(entity, "owner"));
  }

  /**
   * For each attachment: the draft flag is cleared, the attachment is added to the issue, linked
   * to the new comment and given the comment's created time. When the draft is secured, an
   * attachment without its own security inherits the draft's permitted groups and users.
   */
  private void moveAttachmentsToIssue(Entity comment, Entity entity) {
    for (Entity attachment : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "attachments"))) {
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setDraft(false, attachment);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "issue"), "Issue")).addAttachment(attachment, AssociationSemantics.getToOne(entity, "issue"));
      UndirectedAssociationSemantics.createOneToMany(comment, "attachments", "comment", attachment);
      PrimitiveAssociationSemantics.set(attachment, "created", ((Long) PrimitiveAssociationSemantics.get(comment, "created", null)));
      if (isSecured(entity)) {
        if (!(((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isSecured(attachment))) {
          ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setPermitted(AssociationSemantics.getToMany(entity, "permittedGroup"), AssociationSemantics.getToMany(entity, "permittedUser"), attachment);
        }
      }
    }
  }

  /**
   * Text is reset to empty, attachment and permission links are cleared, and created and updated
   * both get the same timestamp.
   */
  private void clear(Entity entity) {
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", "");
    UndirectedAssociationSemantics.clearOneToMany(entity, "attachments", "comment");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedGroup", "securedComments");
    UndirectedAssociationSemantics.clearManyToMany(entity, "permittedUser", "visibleComments");
    Long now = System.currentTimeMillis();
    PrimitiveAssociationSemantics.set(entity, "created", now);
    PrimitiveAssociationSemantics.set(entity, "updated", now);
  }

  /**
   * The license check does nothing for drafts.
   */
  public void checkLicense(Entity entity) {
  }

  /**
   * Only the text blob is carried from one draft to the other.
   */
  public void update(Entity from, Entity to) {
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(to, "text", PrimitiveAssociationSemantics.getBlobAsString(from, "text"));
  }

  public boolean isCommentTextRequired(Entity entity) {
    return false;
  }

  /**
   * Both factories resolve the registered instance via getPersistentClassInstance(null, type) and
   * delegate to the matching _constructor.
   */
  public static Entity constructor() {
    return ((DraftCommentImpl) (DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(Entity owner, Entity issue) {
    return ((DraftCommentImpl) (DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)))._constructor(owner, issue, __ENTITY_TYPE__);
  }

  /**
   * Matches on owner and issue only, so the text, time and markdown values are used just to fill
   * in a newly created draft.
   */
  public static Entity getOrCreate(Entity owner, Entity issue) {
    return findOrCreate(owner, issue, new String[]{"owner", "issue"});
  }

  /**
   * Finds the owner's drafts whose text property is null.
   */
  public static Iterable<Entity> getEmptyDrafts(Entity owner) {
    return QueryOperations.query(null, "DraftComment", new And(new LinkEqual("owner", owner), new PropertyEqual("text", (Comparable) null)));
  }

  /**
   * All values are captured once, when the creator is built, so the created time and the markdown
   * flag come from lookup time. query() narrows the parent's query by each parameter named in
   * queriedParams, and created() writes every value onto a new entity after the parent's hook
   * runs.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final Entity owner, final Entity issue, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final Entity __var__owner = owner;
    final Entity __var__issue = issue;
    final String __var__text = "";
    final Long __var__created = System.currentTimeMillis();
    final boolean __var__usesMarkdown = ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).shouldUseMarkdown(owner);
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "DraftComment", new LinkEqual("owner", __var__owner));
        }
        if (queriedParams.contains("issue")) {
          result = QueryOperations.query(result, "DraftComment", new LinkEqual("issue", __var__issue));
        }
        if (queriedParams.contains("text")) {
          result = QueryOperations.query(result, "DraftComment", new PropertyEqual("text", ""));
        }
        if (queriedParams.contains("created")) {
          result = QueryOperations.query(result, "DraftComment", new PropertyEqual("created", __var__created));
        }
        if (queriedParams.contains("usesMarkdown")) {
          result = QueryOperations.query(result, "DraftComment", new PropertyEqual("usesMarkdown", __var__usesMarkdown));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        UndirectedAssociationSemantics.setManyToOne(__var__owner, "draftComments", "owner", entity);
        DirectedAssociationSemantics.setToOne(entity, "issue", __var__issue);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", "");
        PrimitiveAssociationSemantics.set(entity, "created", __var__created);
        PrimitiveAssociationSemantics.set(entity, "usesMarkdown", __var__usesMarkdown, Boolean.class);
      }
    };
  }

  /**
   * Builds the set of parameter names and calls create() on the transient store, which uses
   * query() to match and created() to initialize a new entity.
   */
  public static Entity findOrCreate(Entity owner, Entity issue, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, owner, issue, BasePersistentClassImpl.buildSet(queriedParams)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }
}
