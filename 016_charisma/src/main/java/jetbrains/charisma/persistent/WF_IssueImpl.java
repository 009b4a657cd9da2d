/*
 * Static entry points that workflow code calls on issues: rendering text as markup, voting,
 * visibility checks, search, tag removal and finding edited comments. Most methods look up the
 * registered persistent-class instance for the entity's type ("Issue", "User", "IssueTag") through
 * DnqUtils and delegate to it. Search runs under a temporary server principal, so the secured
 * query is evaluated with that user's rights. The principal is cleared in a finally block.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.RequestBuilder;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.Nullable;

public class WF_IssueImpl extends BasePersistentClassImpl {
  /**
   * Key under which run registers this instance and under which constructor() looks it up in the
   * DnqUtils registry.
   */
  private static String __ENTITY_TYPE__ = "WF_Issue";

  public WF_IssueImpl() {
  }

  /**
   * Must run before constructor() is used, because constructor() casts whatever is registered
   * under "WF_Issue" to this class.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // Adds no setup of its own; the entity comes straight from the base class.
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  private static Entity constructor() {
    WF_IssueImpl instance = (WF_IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    return instance._constructor(__ENTITY_TYPE__);
  }

  public static String wikify(final String text, final Entity issue) {
    // Reads the issue's usesMarkdown property and passes it as the markup mode to the
    // three-argument overload.
    return WF_IssueImpl.wikify(text, ((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)).booleanValue(), issue);
  }

  public static String wikify(final String text, @Nullable final boolean usingMarkdown, final Entity issue) {
    // The renderer gets JavaScript disabled, absolute links, the chosen markup mode and the issue
    // as context, so issue-relative references can resolve.
    return ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().noJs().absoluteLinks().markdown(usingMarkdown).contextIssue(issue).render(text);
  }

  public static void voteIssue(final Entity issue, final Entity user) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).vote(user, issue);
  }

  public static boolean isVisibleTo(final Entity user, final Entity issue) {
    // A banned user is refused before the permission check runs. Because && short-circuits,
    // isAccessible is not called for banned users.
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, user, issue);
  }

  public static void unvoteIssue(final Entity issue, final Entity user) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).unvote(user, issue);
  }

  public static boolean canVoteIssue(final Entity issue, final Entity user) {
    // Pure delegation: the Issue implementation decides whether this user may vote.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).canVote(user, issue);
  }

  public static boolean canUnvoteIssue(final Entity issue, final Entity user) {
    // Mirrors canVoteIssue for withdrawing a vote.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).canUnvote(user, issue);
  }

  public static Iterable<Entity> search(final Entity folder, final String query) {
    // Searches on behalf of the user supplied by the "currentUser" bean.
    return WF_IssueImpl.search(folder, query, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  public static Iterable<Entity> search(final Entity folder, final String query, final Entity user) {
    // With no user there is no principal to search as, so an empty Issue query is returned.
    if (EntityOperations.equals(user, null)) {
      return QueryOperations.empty("Issue");
    }
    Iterable<Entity> issues;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      RequestBuilder requestBuilder = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(query, folder);
      // The request is built from the query text in the folder's context, restricted by the
      // principal's rights, then sorted.
      issues = requestBuilder.secure().sort().issues();
      // A folder's own custom ordering is applied on top of the sorted result. This only happens
      // when a folder was given.
      if (!(EntityOperations.equals(folder, null))) {
        issues = IssueFolderUtil.getOrderedIssuesProvider(folder).applyCustomOrder(issues, null);
      }

    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }

    return issues;
  }

  public static Entity addTag(final String name, final Entity issue) {
    return IssueTagImpl.addTag(issue, name);
  }

  public static Entity removeTag(final String name, final Entity issue) {
    // First preference: a tag on this issue with this name that the current user owns.
    Iterable<Entity> ownedTags = QueryOperations.query(AssociationSemantics.getToMany(issue, "tags"), "IssueTag", new And(new LinkEqual("owner", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), new PropertyEqual("name", name)));
    Entity targetTag;
    // When no owned tag matches, the code falls back to the first tag with this name that the
    // current user is allowed to tag and untag with.
    if (!(QueryOperations.isEmpty(ownedTags))) {
      targetTag = QueryOperations.getFirst(ownedTags);
    } else {
      targetTag = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags")).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          // A tag without a name reads as IssueFolderImpl's null-name value rather than Java null,
          // so equals() has a value to compare against.
          return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())).equals(name) && ((IssueTagImpl) DnqUtils.getPersistentClassInstance(it, "IssueTag")).canTagUntagIssue(issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
        }
      }));
    }
    // Untagging happens only when a tag was found. The method returns the removed tag, or null if
    // none matched.
    if (!(EntityOperations.equals(targetTag, null))) {
      ((IssueTagImpl) DnqUtils.getPersistentClassInstance(targetTag, "IssueTag")).untag(issue, targetTag);
    }
    return targetTag;
  }

  public static Iterable<Entity> getEditedComments(final Entity issue) {
    // Only comments the Issue implementation reports as accessible are considered. The false
    // argument is passed through unchanged.
    return Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(false, issue)).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        TransientEntity comment = (TransientEntity) it;
        // A comment counts as edited if it existed before this transaction and either something
        // other than "deleted" changed, or "deleted" changed and is now false. For example, a
        // comment that was only marked deleted is excluded, while one that was restored is
        // included.
        return !(EntityOperations.isNew(comment)) && (EntityOperations.hasChangesExcepting(comment, new String[]{"deleted"}) || (EntityOperations.hasChanges(comment, "deleted") && !((Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, Boolean.valueOf(false)))));
      }
    });
  }
}
