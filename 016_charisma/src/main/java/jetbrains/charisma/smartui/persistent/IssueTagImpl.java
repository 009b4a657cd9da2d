/*
 * Defines the persistent behaviour of issue tag entities on top of the generic watch-folder class.
 * Instance methods build tags with an owner and a name and check name clashes before flush. They
 * also supply titles, CSS classes and URLs, and link or unlink issues after a permission check.
 * Static helpers list the tags a user can see, placing the user's "star" tag (found via
 * StarService) first where asked. They also look tags up by name or id and find or create a tag
 * keyed on owner and name. Most lookups read the current user from the "currentUser" bean, so they
 * depend on the calling context.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.LocalizationService;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class IssueTagImpl extends WatchFolderImpl {
  public static final String ID_PREFIX = "$t$";
  public static final int MAX_LENGHT = 50;

  private static String __ENTITY_TYPE__ = "IssueTag";

  @Override
  public void run() {
    // Registers this instance as the persistent class for "IssueTag". The static constructors
    // below look it up with a null entity, so they only work after this has run.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the bare entity, then links it to the owner through the many-to-one "tags"/"owner"
   * association and stores the name. The static constructor(owner, name) reaches this method.
   */
  protected Entity _constructor(final Entity owner, final String name, String __ENTITY_TYPE__) {
    final Entity entity = super._constructor(__ENTITY_TYPE__);

    UndirectedAssociationSemantics.setManyToOne(owner, "tags", "owner", entity);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  @Override
  protected Entity _constructor(String __ENTITY_TYPE__) {
    final Entity entity = super._constructor(__ENTITY_TYPE__);
    return entity;
  }

  @Override
  public String getDisplayName(Entity entity) {
    // The base result is discarded. Every tag gets the same presentation text from the
    // "predefinedFieldTag" field, whatever the entity.
    super.getDisplayName(entity);
    return ((IField) ServiceLocator.getBean("predefinedFieldTag")).getPresentation();
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Name checks run only for a new tag or a changed name, and are skipped while a translation is
    // in progress. They run after the base class trigger.
    if ((EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "name")) && (!(((LocalizationService) ServiceLocator.getBean("localizationController")).isTranslationInProgress()))) {
      // First check: query the owner's own tags for the exact same name and drop this entity
      // itself. Any tag left means the owner already has a tag with that name.
      if (!(QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "owner"), "tags"), "IssueTag", new PropertyEqual("name", PrimitiveAssociationSemantics.get(entity, "name", String.class, null)))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, entity));
        }
      })))) {
        // A removed entity gets an exception without the entity attached; otherwise the entity is
        // passed along with the localized message.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.User_already_has_tag_with_name", PrimitiveAssociationSemantics.get(entity, "name", String.class, null)))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.User_already_has_tag_with_name", PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), (TransientEntity) entity)));
      }
      // Second check, skipped for the star tag: scan every tag for another one the owner can read
      // whose name matches ignoring case. For example, if the owner can read a shared tag "bug",
      // saving an own tag "Bug" fails here. Tags without a name are compared using
      // IssueFolderImpl.getNullName().
      if (!(((StarService) ServiceLocator.getBean("starService")).isStar(entity)) && !(QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("IssueTag")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(Operation.READ, AssociationSemantics.getToOne(entity, "owner"), it) && (((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)).equalsIgnoreCase(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())))) && !(EntityOperations.equals(it, entity));
        }
      })))) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Tag_with_the_same_name_already_exists", PrimitiveAssociationSemantics.get(entity, "name", String.class, null)))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Tag_with_the_same_name_already_exists", PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), (TransientEntity) entity)));
      }
    }
  }

  @Override
  public Entity getOwner(final Entity entity) {
    return AssociationSemantics.getToOne(entity, "owner");
  }

  @Override
  public String getTitle(final Entity entity) {
    // A tag counts as explicit when it is not the star tag. Explicit tags are titled by creator:
    // "you" when the owner is the current user, otherwise the owner's fullName.
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(entity, "IssueTag")).isExplicit(entity)) {
      if (EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), AssociationSemantics.getToOne(entity, "owner"))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Tag_created_by_you");
      } else {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Tag_created_by_{0}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "owner"), "fullName", String.class, null));
      }
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag.Starred_by_me");
    }
  }

  @Override
  public String getNotificationTitle(final Entity user, final Entity entity) {
    // A tag without a name falls back to IssueFolderImpl.getNullName() in the message.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTag._{tag_name}_tag", PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()));
  }

  @Override
  public String getCssClass(final Entity entity) {
    // The stored "cssClass" integer is a palette index, and a missing value is passed on as null.
    return IndexedPallete.getCssClassByIndex(PrimitiveAssociationSemantics.get(entity, "cssClass", Integer.class, null));
  }

  public IndexedPallete getColor(final Entity entity) {
    return IndexedPallete.getByIndex(PrimitiveAssociationSemantics.get(entity, "cssClass", Integer.class, null));
  }

  @Override
  public boolean isExplicit(final Entity entity) {
    return !(((StarService) ServiceLocator.getBean("starService")).isStar(entity));
  }

  @Override
  public String getUrlUnsafe(String query, Integer pageNum, final Entity entity) {
    // Builds the "Tag" template URI with three parameters: the folder id from SpecialFolders, the
    // page number and the query, each converted by the typeConvertManager bean.
    return UrlUtil.getHtmlTemplateUri("Tag", "id", new QueryParameter("id", SpecialFolders.getFolderId(entity), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("p", pageNum, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", query, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
  }

  public void tag(final Entity issue, final Entity entity) {
    // Checks the current user against this tag. If the check fails, the issue is left unchanged
    // and no error is raised.
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(entity, "IssueTag")).canTagUntagIssue(issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity)) {
      UndirectedAssociationSemantics.createManyToMany(entity, "issues", "tags", issue);
    }
  }

  public void untag(final Entity issue, final Entity entity) {
    // Uses the same permission gate as tag(), so a denied untag also does nothing silently.
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(entity, "IssueTag")).canTagUntagIssue(issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity)) {
      UndirectedAssociationSemantics.removeManyToMany(entity, "issues", "tags", issue);
    }
  }

  /**
   * Grants are tried in order, and the first that holds returns true: a system user; UPDATE access
   * to the tag; the star tag together with UPDATE_WATCHES on the issue; READ access to the tag
   * together with PRIVATE_UPDATE on the issue. Anything else is refused.
   */
  public boolean canTagUntagIssue(final Entity issue, final Entity user, final Entity entity) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isSystem(user)) {
      return true;
    }
    if (isFolderAccessible(Operation.UPDATE, user, entity)) {
      return true;
    }
    if (((StarService) ServiceLocator.getBean("starService")).isStar(entity) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE_WATCHES, user, issue)) {
      return true;
    }
    if (isFolderAccessible(Operation.READ, user, entity) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.PRIVATE_UPDATE, user, issue)) {
      return true;
    }
    return false;
  }

  private static Entity constructor(Entity owner, String name) {
    // There is no entity yet, so the registered instance is fetched with a null entity.
    return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Iterable<Entity> applyPermissions(final Entity user, Iterable<Entity> issueTags) {
    // An empty input returns a typed empty query instead of building the union.
    if (QueryOperations.isEmpty(issueTags)) {
      return QueryOperations.<Entity>empty("IssueTag");
    }
    Iterable<Entity> ownTags = QueryOperations.query(issueTags, "IssueTag", new LinkEqual("owner", user));
    // The result is the user's own tags plus the tags among the input that whereSharedIsVisible
    // keeps for the user.
    return QueryOperations.union(ownTags, WatchFolderImpl.whereSharedIsVisible(user, issueTags));
  }

  public static Iterable<Entity> whereExplicit(Iterable<Entity> issueTags) {
    // Drops tags whose name equals the star name exactly, so the star tag never appears in
    // "explicit" results.
    return QueryOperations.query(issueTags, "IssueTag", new UnaryNot(new PropertyEqual("name", ((StarService) ServiceLocator.getBean("starService")).getStarName())));
  }

  /**
   * Returns the owner's tag with this name, or null when none is found and none may be created.
   */
  public static Entity getTag(final Entity owner, String name, boolean create) {
    final String starName = ((StarService) ServiceLocator.getBean("starService")).getStarName();
    // The star name matches ignoring case, and only the owner's own tags are searched. A guest
    // owner never gets a star tag created.
    if (starName.equalsIgnoreCase(name)) {
      Entity t = QueryOperations.getFirst(Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(owner, "tags")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return starName.equalsIgnoreCase(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())));
        }
      }));
      if (EntityOperations.equals(t, null) && create && !(((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).isGuest(owner))) {
        // Created through findOrCreate keyed on owner and name, so an existing match is reused.
        // The watch rule uses the tags rule mask with pin.
        t = findOrCreate(owner, starName, new String[]{"owner", "name"});
        WatchRuleImpl.getOrCreate(owner, t, RuleType.getTagsRuleMaskWithPin());
      }
      return t;
    }
    // Other names match exactly and are searched in getAllVisibleTags for the owner. A tag is
    // created only when the owner has CREATE_WATCH_FOLDER.
    Entity t = QueryOperations.getFirst(QueryOperations.query(getAllVisibleTags(owner), "IssueTag", new PropertyEqual("name", name)));
    if (EntityOperations.equals(t, null) && create && ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, owner)) {
      t = findOrCreate(owner, name, new String[]{"owner", "name"});
      WatchRuleImpl.getOrCreate(owner, t, RuleType.getMaskWithPin());
    }
    return t;
  }

  public static Iterable<Entity> findByName(String name) {
    StarService starService = ((StarService) ServiceLocator.getBean("starService"));
    // Asking for the star name yields an empty result, so the star tag cannot be found by name. A
    // null name equals a null star name here.
    if (equalsNullSafe(name, starService.getStarName())) {
      return QueryOperations.<Entity>empty("IssueTag");
    }
    // Filters all tags by exact name and keeps those the current user owns or can see as shared,
    // without sorting.
    return getAllVisibleTagsUnsorted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.query(null, "IssueTag", new PropertyEqual("name", name)));
  }

  public static Entity findTagByName(String name) {
    StarService starService = ((StarService) ServiceLocator.getBean("starService"));
    // Same star exclusion as findByName, but the result is a single tag or null.
    if (equalsNullSafeTag(name, starService.getStarName())) {
      return null;
    }
    return QueryOperations.getFirst(getAllVisibleTagsUnsorted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), QueryOperations.query(null, "IssueTag", new PropertyEqual("name", name))));
  }

  public static Iterable<Entity> getOwn(Entity user) {
    return AssociationSemantics.getToMany(user, "tags");
  }

  public static Iterable<Entity> getAllVisibleTags(final Entity user) {
    // Splits the explicit tags into those the user owns and all others; getOrdered decides the
    // final order and filtering.
    Iterable<Entity> explicit = whereExplicit(QueryOperations.queryGetAll("IssueTag"));
    Iterable<Entity> own = QueryOperations.query(explicit, "IssueTag", new LinkEqual("owner", user));
    Iterable<Entity> notOwn = QueryOperations.query(explicit, "IssueTag", new UnaryNot(new LinkEqual("owner", user)));

    Iterable<Entity> result = getOrdered(user, own, notOwn);
    return result;
  }

  public static Iterable<Entity> getAllVisibleTagsUnsorted(final Entity user) {
    return getAllVisibleTagsUnsorted(user, whereExplicit(QueryOperations.queryGetAll("IssueTag")));
  }

  public static Iterable<Entity> getAllVisibleTagsUnsorted(final Entity user, Iterable<Entity> tags) {
    Iterable<Entity> own = QueryOperations.query(tags, "IssueTag", new LinkEqual("owner", user));
    Iterable<Entity> notOwn = QueryOperations.query(tags, "IssueTag", new UnaryNot(new LinkEqual("owner", user)));

    // Own tags come first, followed by the other tags that whereSharedIsVisible keeps. Neither
    // part is sorted.
    Iterable<Entity> result = QueryOperations.concat(own, WatchFolderImpl.whereSharedIsVisible(user, notOwn));
    return result;
  }

  public static Iterable<Entity> getTags(Entity user) {
    // The star tag, when the user has one, is placed ahead of the visible explicit tags.
    return prependImplicit(user, getAllVisibleTags(user));
  }

  public static List<Entity> getTagsInMemory(final Entity user) {
    Iterable<Entity> explicit = whereExplicit(QueryOperations.queryGetAll("IssueTag"));
    Iterable<Entity> own = QueryOperations.query(explicit, "IssueTag", new LinkEqual("owner", user));
    Iterable<Entity> notOwn = QueryOperations.query(explicit, "IssueTag", new UnaryNot(new LinkEqual("owner", user)));
    // Both parts are copied into memory before sorting by name ascending. For example, own
    // {"b","a"}, shared {"c"} and a star give [star, a, b, c].
    own = QueryOperations.query(Sequence.<Entity>fromIterable(own).toListSequence(), "IssueTag", new SortByProperty(null, "name", true));
    Iterable<Entity> shared = QueryOperations.query(Sequence.<Entity>fromIterable(WatchFolderImpl.whereSharedIsVisible(user, notOwn)).toListSequence(), "WatchFolder", new SortByProperty(null, "name", true));

    List<Entity> result = ListSequence.fromList(new ArrayList<Entity>());
    Entity star = ((StarService) ServiceLocator.getBean("starService")).findStar(user);
    if (!(EntityOperations.equals(star, null))) {
      ListSequence.fromList(result).addElement(star);
    }
    ListSequence.fromList(result).addSequence(Sequence.fromIterable(own));
    ListSequence.fromList(result).addSequence(Sequence.fromIterable(shared));
    return result;
  }

  private static Iterable<Entity> prependImplicit(final Entity user, Iterable<Entity> result) {
    Entity star = ((StarService) ServiceLocator.getBean("starService")).findStar(user);
    if (!(EntityOperations.equals(star, null))) {
      // Without a star, the sequence is returned unchanged.
      result = QueryOperations.concat(QueryOperations.<Entity>singleton(star), result);
    }
    return result;
  }

  public static Entity getTag(final Entity issue, final String name) {
    // Only matches tags on this issue that the current user owns and whose name is equal. The
    // first match is returned, or null if there is none.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(issue, "tags"), "IssueTag", new And(new LinkEqual("owner", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), new PropertyEqual("name", name))));
  }

  public static Entity addTag(final Entity issue, final Entity user, final String name) {
    // The tag is looked up or created before the permission check. The tag can therefore be
    // returned, and even created, while the issue stays unlinked; it is null when none exists and
    // creation is not allowed.
    final Entity issueTag = getTag(user, name, true);
    if (!(EntityOperations.equals(issueTag, null)) && ((IssueTagImpl) DnqUtils.getPersistentClassInstance(issueTag, "IssueTag")).canTagUntagIssue(issue, user, issueTag)) {
      UndirectedAssociationSemantics.createManyToMany(issueTag, "issues", "tags", issue);
    }
    return issueTag;
  }

  public static Entity addTag(final Entity issue, final String issueTagName) {
    return addTag(issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issueTagName);
  }

  public static Entity removeTag(final Entity issue, final String issueTagName) {
    // Only the current user's own tag on this issue is found. untag then repeats the permission
    // check.
    Entity tag = getTag(issue, issueTagName);
    if (!(EntityOperations.equals(tag, null))) {
      ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).untag(issue, tag);
    }
    return tag;
  }

  @Nullable
  public static Entity findById(String id) {
    // DnqUtils.as narrows the result of fromId to an IssueTag entity, which is why the method is
    // marked Nullable.
    return DnqUtils.as(fromId("IssueTag", id), "IssueTag");
  }

  /**
   * Wraps the generic creator. Its query narrows by owner and by name, but only for the parameters
   * listed in queriedParams, and a new entity gets its owner link and name after the parent's
   * created callback.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityName, final Entity owner, final String name, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityName, queriedParams);
    final Entity capturedOwner = owner;
    final String capturedName = name;
    return new DnqUtils.QueryingEntityCreator(entityName) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "IssueTag", new LinkEqual("owner", capturedOwner));
        }
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "IssueTag", new PropertyEqual("name", capturedName));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        UndirectedAssociationSemantics.setManyToOne(capturedOwner, "tags", "owner", entity);
        PrimitiveAssociationSemantics.set(entity, "name", capturedName, String.class);
      }
    };
  }

  public static Entity findOrCreate(Entity owner, String name, String[] queriedParams) {
    // findOrCreate passes owner and name as queried parameters, so an existing tag with the same
    // owner and name is returned instead of a second one being made. The entity store comes from
    // the "transientEntityStore" bean.
    return getEntityCreator(__ENTITY_TYPE__, owner, name, BasePersistentClassImpl.buildSet(queriedParams)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

  // null-safe equality
  private static boolean equalsNullSafe(Object a, Object b) {
    // When a is null, the result is true only if b is also null. For example, (null, "x") gives
    // false, while ("x", "x") defers to equals.
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsNullSafeTag(Object a, Object b) {
    // Behaves exactly like equalsNullSafe and is used by findTagByName.
    return a != null ? a.equals(b) : a == b;
  }

}
