/*
 * Backs the "WatchFolder" entity type: it checks and normalises folder names before flush, decides
 * per operation whether a user may read, update, share, create or delete a folder, and keeps each
 * user's watch or pin state for a folder in a per-user watch rule. Folders can be shared with a
 * user group for reading (sharingSetting) and separately for updating (updateShareSetting); a
 * setting with no group link means "all users". Instance methods take the folder entity as their
 * last argument and run on the single object that run() registers for the type, which other code
 * fetches with DnqUtils.getPersistentClassInstance. For the current user, watch rules are cached
 * in the request's IssueRequestDataHolder, and getWatchRule both fills and updates that cache.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BadCharsException;
import jetbrains.charisma.persistent.IProjectFieldValue;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.NullPropertyException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class WatchFolderImpl extends IssueFolderImpl {

  /**
   * Registers this object as the persistent-class instance for "WatchFolder"; constructor() and
   * every getPersistentClassInstance(..., "WatchFolder") lookup depend on this having run first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Only sets the name; its format is checked later by the flush trigger, not here.
   */
  protected Entity _constructor(String name, java.lang.String _entityType_) {
    Entity toWrap = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(toWrap, "name", name, String.class);
    return toWrap;
  }

  protected static Log log = LogFactory.getLog(WatchFolderImpl.class);

  /**
   * The exact set rejected by isValidName and rewritten by toValidName.
   */
  public static final String RESTRICTED_CHARS = "<>&,";
  public static final int MAX_LENGHT = 150;
  private static java.lang.String __ENTITY_TYPE__ = "WatchFolder";

  /**
   * A blank name (null, empty or whitespace only) fails first with a null-property error; a name
   * with any restricted character fails with a bad-chars error; otherwise the name is saved
   * trimmed, so "  Bugs " becomes "Bugs".
   */
  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    java.lang.String oName = PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName());
    if (StringUtils.isBlank(oName)) {
      throw new ConstraintsValidationException(new NullPropertyException((TransientEntity) entity, "name"));
    }
    if (!isValidName(oName)) {
      throw new ConstraintsValidationException(new BadCharsException((TransientEntity) entity, "name", "name", RESTRICTED_CHARS));
    }
    PrimitiveAssociationSemantics.set(entity, "name", ((oName == null ? null : oName.trim())), String.class);
  }

  /**
   * entity is the acting user and wrapper is the folder; a removed folder is refused for every
   * operation before any permission is looked at.
   */
  @Override
  public boolean isFolderAccessible(Operation operation, Entity entity, Entity wrapper) {
    if (EntityOperations.isRemoved(wrapper)) {
      return false;
    }

    // getOwner is called here for every operation, CREATE included, before the branch is chosen.
    final boolean isOwner = EntityOperations.equals(entity, getOwner(wrapper));
    if (isReadOperation(operation, Operation.READ)) {
      // Reading is fully delegated to isVisibleFor; the ownership flag above is not used on this
      // path.
      return ((WatchFolderImpl) (Object) DnqUtils.getPersistentClassInstance(wrapper, "WatchFolder")).isVisibleFor(entity, wrapper);
    } else if (isUpdateOperation(operation, Operation.UPDATE)) {
      // Update is granted to the owner, to a user allowed to update other users' profiles, or to a
      // member of a live update-share group who also holds UPDATE_WATCH_FOLDER.
      return isOwner
        || ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(entity, "User")).hasPermission(Permission.UPDATE_NOT_OWN_PROFILE, entity)
        || (AssociationSemantics.getToOne(wrapper, "updateShareSetting") != null && !EntityOperations.isRemoved(AssociationSemantics.getToOne(wrapper, "updateShareSetting")) && (((UserImpl) (Object) DnqUtils.getPersistentClassInstance(
          entity,
          "User"
        )).isInGroup(AssociationSemantics.getToOne(AssociationSemantics.getToOne(wrapper, "updateShareSetting"), "userGroup"), entity) && ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(
          entity,
          "User"
        )).hasPermission(Permission.UPDATE_WATCH_FOLDER, entity)));
    } else if (isShareOperation(operation, Operation.SHARE)) {
      // Sharing, like deleting, is refused outright for folders that are not explicit, whatever
      // the user's permissions.
      if (!isExplicit(wrapper)) {
        return false;
      }
      // Needs SHARE_WATCH_FOLDER and also either ownership or the right to update other profiles;
      // group membership alone is not enough.
      return ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(entity, "User")).hasPermission(Permission.SHARE_WATCH_FOLDER, entity) && (isOwner || ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(
        entity,
        "User"
      )).hasPermission(Permission.UPDATE_NOT_OWN_PROFILE, entity));
    } else if (isCreateOperation(operation, Operation.CREATE)) {
      // Create depends only on the user's permission, not on the folder.
      return ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(entity, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, entity);
    } else if (isDeleteOperation(operation, Operation.DELETE)) {
      if (!isExplicit(wrapper)) {
        return false;
      }
      return ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(entity, "User")).hasPermission(Permission.DELETE_WATCH_FOLDER, entity) && (isOwner || ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(
        entity,
        "User"
      )).hasPermission(Permission.UPDATE_NOT_OWN_PROFILE, entity));
    }
    // Reached only by an operation equal to none of the five handled above.
    throw new IllegalArgumentException("Unsupported operation. Ordinal " + operation.getOrdinal());
  }

  /**
   * Checks in order: owner, service or system user, then sharing. Example: no sharingSetting,
   * updateShareSetting with group G, user in G gives true; the same user outside G gives false.
   */
  public boolean isVisibleFor(Entity user, Entity entity) {
    if (EntityOperations.equals(user, getOwner(entity))) {
      return true;
    }
    if (((UserImpl) (Object) DnqUtils.getPersistentClassInstance(user, "User")).isService(user)
      || ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(user, "User")).isSystem(user)) {
      return true;
    }
    // A missing or removed read-share setting means the folder is private, so only the
    // update-share group can still grant visibility.
    if (AssociationSemantics.getToOne(entity, "sharingSetting") == null || EntityOperations.isRemoved(AssociationSemantics.getToOne(
      entity,
      "sharingSetting"
    ))) {
      if (AssociationSemantics.getToOne(entity, "updateShareSetting") != null && !EntityOperations.isRemoved(AssociationSemantics.getToOne(
        entity,
        "updateShareSetting"
      )) && Sequence
        .fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(user, "groups")))
        .contains(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup"))) {
        return true;
      }
      return false;
    }
    // A read-share setting with no group means shared with all users, so every user sees it.
    if (AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup") == null || Sequence
      .fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(user, "groups")))
      .contains(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup"))) {
      return true;
    }
    // The read-share group excludes this user, but membership in a live update-share group still
    // makes the folder visible.
    if (AssociationSemantics.getToOne(entity, "updateShareSetting") != null && !EntityOperations.isRemoved(AssociationSemantics.getToOne(
      entity,
      "updateShareSetting"
    )) && Sequence
      .fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(user, "groups")))
      .contains(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup"))) {
      return true;
    }
    return false;
  }

  /**
   * Looks only at the read-share setting; a folder shared just for updating still counts as
   * single-user.
   */
  public boolean isSingleUser(Entity entity) {
    return (AssociationSemantics.getToOne(entity, "sharingSetting") == null || EntityOperations.isRemoved(AssociationSemantics.getToOne(
      entity,
      "sharingSetting"
    )));
  }

  /**
   * Keeps the items whose owner is in the folder's read-share group or its update-share group.
   * With no read-share group (shared to all users) the input is returned as it is, unfiltered.
   */
  public Iterable<Entity> filterSharedVisible(Iterable<Entity> collection, final Entity entity) {
    final Entity userGroup = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup");
    if (userGroup == null) {
      return collection;
    }

    return Sequence.fromIterable(collection).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return QueryOperations.contains(
          AssociationSemantics.getToMany(AssociationSemantics.getToOne(
            it, "owner"),
            "groups"
          ),
          userGroup
        ) || QueryOperations.contains(
          AssociationSemantics.getToMany(
            AssociationSemantics.getToOne(it, "owner"),
            "groups"
          ),
          AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup")
        );
      }
    });
  }

  /**
   * Throws for a null entity and otherwise always throws UnsupportedOperationException in this
   * class.
   */
  public String getNotificationTitle(Entity user, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    // Abstract method
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * As written here it never returns a value, yet isOwner, isFolderAccessible, isVisibleFor and
   * setShareGroup all call it.
   */
  public Entity getOwner(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    // Abstract method
    throw new UnsupportedOperationException("Abstract method called.");


  }

  public boolean isOwner(Entity user, Entity entity) {
    return EntityOperations.equals(getOwner(entity), user);
  }

  /**
   * Uses the user supplied by the "currentUser" bean.
   */
  public boolean isOwner(Entity entity) {
    return isOwner(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), entity);
  }

  /**
   * Shortcut that creates the rule when the user has none yet.
   */
  public Entity getWatchRule(Entity user, Entity entity) {
    return getWatchRule(user, true, entity);
  }

  /**
   * Never creates a rule; a user without a rule counts as not watching.
   */
  public boolean isWatched(Entity byUser, RuleType entityType, Entity entity) {
    final Entity watchRule = getWatchRule(byUser, false, entity);
    return watchRule != null && ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(entityType, watchRule);
  }

  /**
   * True only when a rule exists and carries the PINNED flag; no rule means false.
   */
  @Override
  public boolean isNotUnpinned(Entity byUser, Entity entity) {
    final Entity watchRule = getWatchRule(byUser, false, entity);
    return watchRule != null && ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(RuleType.PINNED, watchRule);
  }

  /**
   * A null isPinned neither creates a rule nor keeps one marked: an existing rule gets both flags
   * cleared. true sets PINNED and clears UNPINNED, false does the reverse, so the two flags are
   * never both set.
   */
  @Override
  public void setPinned(Entity byUser, Boolean isPinned, Entity entity) {
    final Entity watchRule = getWatchRule(byUser, isPinned != null, entity);
    if (watchRule == null) {
      return;
    }
    ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.PINNED, isPinned != null && isPinned, watchRule);
    ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.UNPINNED, isPinned != null && !isPinned, watchRule);
  }

  /**
   * Always creates the rule if missing, then stores value as given, null included.
   */
  public void setWatched(Entity byUser, RuleType entityType, Boolean value, Entity entity) {
    final Entity watchRule = getWatchRule(byUser, true, entity);
    ((WatchRuleImpl) (Object) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(entityType, value, watchRule);
  }

  /**
   * For a folder not yet saved, the rule is found by scanning its watchRules link. For the current
   * user within a request holder, the cache is used. Any other case queries the folder's rules by
   * owner and takes the first.
   */
  public Entity getWatchRule(Entity user, boolean create, Entity entity) {
    Entity watchRule = null;
    if (EntityOperations.isNew(entity)) {
      for (Entity rule : AssociationSemantics.getToMany(entity, "watchRules")) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(rule, "owner"), user)) {
          watchRule = rule;
          break;
        }
      }
    } else {
      IssueRequestDataHolder dto;
      if (EntityOperations.equals(user, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) && (dto = IssueRequestDataHolder.get()) != null) {
        // The cache is filled once per holder with every rule the user owns, so later calls in the
        // same request, for any folder, skip the query.
        if (!dto.watchRulesInited()) {
          dto.initWatchRules();
          for (Entity wr : QueryOperations.query(null, "WatchRule", new LinkEqual("owner", user))) {
            dto.setWatchRuleByWatchFolder(wr);
          }
        }
        // A folder with no rule for this user yields null here, which the create step below may
        // replace.
        watchRule = dto.getWatchRuleByWatchFolder(entity);
      } else {
        watchRule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "watchRules"), "WatchRule", new LinkEqual("owner", user)));
      }
    }

    // getOrCreate may return an existing rule; only a new one is added to the cache, and only once
    // the cache has been filled, because an unfilled cache gets loaded by the query above.
    if (create && watchRule == null) {
      watchRule = WatchRuleImpl.getOrCreate(user, entity);

      // Keep the request's cached watch rules in sync with the new rule
      IssueRequestDataHolder dto;
      if (EntityOperations.isNew(watchRule) && EntityOperations.equals(
        user,
        ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()
      ) && (dto = IssueRequestDataHolder.get()) != null && dto.watchRulesInited()) {
        dto.setWatchRuleByWatchFolder(watchRule);
      }
    }

    return watchRule;
  }

  /**
   * Returns null when there is no read-share setting, and the all-users group when the setting has
   * no group link, reversing how setShareGroup stores it.
   */
  public Entity getShareGroup(Entity entity) {
    Entity group = null;
    if (AssociationSemantics.getToOne(entity, "sharingSetting") != null) {
      group = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup");
      if (group == null) {
        group = UserGroupImpl.getAllUsersGroup();
      }
    }
    return group;
  }

  /**
   * null removes the read-share setting, which makes the folder private. Any other group creates
   * the setting if needed, and the all-users group is stored as a null group link, the form
   * isVisibleFor and whereSharedIsVisible read as "shared to all".
   */
  public void setShareGroup(Entity group, Entity entity) {
    if (group == null) {
      if (AssociationSemantics.getToOne(entity, "sharingSetting") != null) {
        EntityOperations.remove(AssociationSemantics.getToOne(entity, "sharingSetting"));
      }
    } else {
      if (AssociationSemantics.getToOne(entity, "sharingSetting") == null) {
        AggregationAssociationSemantics.setOneToOne(
          entity,
          "sharingSetting",
          "watchFolder",
          SharingSettingImpl.constructor()
        );
      }
      if (!EntityOperations.equals(group, UserGroupImpl.getAllUsersGroup())) {
        // Computed before the relink below, since afterwards the link always equals group and the
        // comparison would always be false.
        final boolean groupChanged = !EntityOperations.equals(group, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sharingSetting"), "userGroup"));
        UndirectedAssociationSemantics.setManyToOne(
          group,
          "sharedFolderSettings",
          "userGroup",
          AssociationSemantics.getToOne(entity, "sharingSetting")
        );
        // Narrowing to a different group removes the watch rules of users who are neither the
        // owner nor in the new group. Switching to all users takes the other branch and removes
        // none.
        if (groupChanged) {
          final Entity wfOwner = getOwner(entity);
          final Entity userGroup = group;
          Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(entity, "watchRules"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity rule) {
              if (!EntityOperations.equals(AssociationSemantics.getToOne(rule, "owner"), wfOwner) && !((UserImpl) (Object) DnqUtils.getPersistentClassInstance(
                AssociationSemantics.getToOne(rule, "owner"),
                "User"
              )).isInGroup(userGroup, AssociationSemantics.getToOne(rule, "owner"))) {
                EntityOperations.remove(rule);
              }
            }
          });
        }
      } else {
        UndirectedAssociationSemantics.setManyToOne(
          null,
          "sharedFolderSettings",
          "userGroup",
          AssociationSemantics.getToOne(entity, "sharingSetting")
        );
      }
    }
  }

  /**
   * Same null and all-users mapping as getShareGroup, applied to the update-share setting.
   */
  public Entity getUpdateShareGroup(Entity entity) {
    Entity group = null;
    if (AssociationSemantics.getToOne(entity, "updateShareSetting") != null) {
      group = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "updateShareSetting"), "userGroup");
      if (group == null) {
        group = UserGroupImpl.getAllUsersGroup();
      }
    }
    return group;
  }

  /**
   * Mirrors setShareGroup for the update-share setting, but never removes watch rules when the
   * group changes.
   */
  public void setUpdateShareGroup(Entity group, Entity entity) {
    if (group == null) {
      if (AssociationSemantics.getToOne(entity, "updateShareSetting") != null) {
        EntityOperations.remove(AssociationSemantics.getToOne(entity, "updateShareSetting"));
      }
    } else {
      if (AssociationSemantics.getToOne(entity, "updateShareSetting") == null) {
        AggregationAssociationSemantics.setOneToOne(
          entity,
          "updateShareSetting",
          "watchFolder_update",
          SharingSettingImpl.constructor()
        );
      }
      if (!EntityOperations.equals(group, UserGroupImpl.getAllUsersGroup())) {
        UndirectedAssociationSemantics.setManyToOne(
          group,
          "sharedFolderSettings",
          "userGroup",
          AssociationSemantics.getToOne(entity, "updateShareSetting")
        );
      } else {
        UndirectedAssociationSemantics.setManyToOne(
          null,
          "sharedFolderSettings",
          "userGroup",
          AssociationSemantics.getToOne(entity, "updateShareSetting")
        );
      }
    }
  }

  /**
   * Rewrites restricted characters instead of rejecting them and does not trim, e.g. "a<b>,c"
   * becomes "a(b)_c".
   */
  public void fixName(Entity entity) {
    if (!isValidName(PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()))) {
      PrimitiveAssociationSemantics.set(
        entity,
        "name",
        toValidName(PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName())),
        String.class
      );
    }
  }

  /**
   * Parses the folder's query with the "parser" bean, collects every value searched for in the
   * predefined project field, and maps each to its project.
   */
  @Override
  public Iterable<Entity> getQueryProjects(Entity entity) {
    IParseResult result = ((Parser) ServiceLocator.getBean("parser")).parse(
      null,
      IssueFolderUtil.getOrderedIssuesProvider(entity).getQuery(),
      new Context()
    );
    // The linked set drops repeated project values and keeps the order they were first found in.
    Set<IFieldValue> valueSet = SetSequence.fromSet(new LinkedHashSet<IFieldValue>());
    ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).collectSearchedValues(
      result,
      (IField) ServiceLocator.getBean("predefinedFieldProject"),
      valueSet
    );
    return SetSequence.fromSet(valueSet).select(new ISelector<IFieldValue, Entity>() {
      public Entity select(IFieldValue it) {
        // Each collected value is cast to IProjectFieldValue, so any other value type here fails
        // with ClassCastException.
        return ((IProjectFieldValue) it).getProject();
      }
    });
  }

  /**
   * Needs run() to have registered the instance first, otherwise the lookup has no object to call
   * _constructor on.
   */
  public static Entity constructor(String name) {
    return ((WatchFolderImpl) (Object) DnqUtils.getPersistentClassInstance(
      null,
      __ENTITY_TYPE__
    ))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Own folders come first, sorted by name ascending, followed by the visible folders from notOwn,
   * also sorted by name.
   */
  protected static Iterable<Entity> getOrdered(Entity user, Iterable<Entity> own, Iterable<Entity> notOwn) {
    own = QueryOperations.query(own, "WatchFolder", new SortByProperty(null, "name", true));
    final Iterable<Entity> shared = QueryOperations.query(whereSharedIsVisible(user, notOwn), "WatchFolder", new SortByProperty(null, "name", true));
    return QueryOperations.concat(own, shared);
  }

  /**
   * Service and system users get the whole collection. Other users get the folders shared to all
   * users plus those whose read-share or update-share setting belongs to one of their groups.
   * Ownership is not checked, so a private folder is dropped even for its owner.
   */
  public static Iterable<Entity> whereSharedIsVisible(Entity user, Iterable<Entity> collection) {
    if (((UserImpl) (Object) DnqUtils.getPersistentClassInstance(user, "User")).isService(user)
      || ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(user, "User")).isSystem(user)) {
      return collection;
    }

    // The all-users group is left out here because sharing with everyone is stored as a null group
    // and matched by sharedToAll below.
    final Iterable<Entity> sfs = QueryOperations.selectManyDistinct(((UserImpl) (Object) DnqUtils.getPersistentClassInstance(
      user,
      "User"
    )).getUserGroupsExcludingAllUsersGroup(user), "sharedFolderSettings");
    // A folder matches when it has a read-share setting whose group link is null.
    final Iterable<Entity> sharedToAll = QueryOperations.query(
      collection,
      "WatchFolder",
      new And(new UnaryNot(new LinkEqual("sharingSetting", null)), new LinksEqualDecorator(
        "sharingSetting",
        new LinkEqual("userGroup", null),
        "SharingSetting"
      ))
    );
    // The group matches are intersected with collection so they stay within the input; sharedToAll
    // is already limited to it by the query.
    return QueryOperations.union(
      sharedToAll,
      QueryOperations.intersect(collection, QueryOperations.union(
        QueryOperations.selectDistinct(sfs, "watchFolder"),
        QueryOperations.selectDistinct(sfs, "watchFolder_update")
      ))
    );
  }

  /**
   * Unites the user's own saved queries, the issue tags the user owns, and every watch folder the
   * user can see through sharing.
   */
  public static Iterable<Entity> getUnsortedWithShared(final Entity user) {
    final Iterable<Entity> searches = QueryOperations.union(
      SavedQueryImpl.getOwn(user),
      QueryOperations.query(null, "IssueTag", new LinkEqual("owner", user))
    );
    return QueryOperations.union(
      searches,
      whereSharedIsVisible(user, QueryOperations.<Entity>queryGetAll("WatchFolder"))
    );
  }

  /**
   * null and empty pass this check; the flush trigger has already rejected blank names before
   * calling it.
   */
  private static boolean isValidName(String name) {
    return name == null || name.length() == 0
      || (name.indexOf('<') < 0 && name.indexOf('>') < 0 && name.indexOf('&') < 0 && name.indexOf(',') < 0);
  }

  /**
   * Replaces rather than removes, so the length is unchanged: "R&D, <x>" becomes "R_D_ (x)". A
   * null name throws NullPointerException.
   */
  public static String toValidName(String name) {
    name = name.replace('<', '(');
    name = name.replace('>', ')');
    name = name.replace('&', '_');
    name = name.replace(',', '_');
    return name;
  }

  /**
   * Parses ids of the form name-number, e.g. "My Bugs-42". Every failure gives null instead of an
   * exception: empty id, unknown type, no dash, a non-numeric tail, a name mismatch, no read
   * access, or a removed entity.
   */
  public static
  @Nullable
  Entity fromId(String type, String id) {
    if (id == null || id.length() == 0) {
      return null;
    }

    final PersistentEntityStoreImpl store = ((PersistentEntityStoreImpl) ServiceLocator.getBean(
      "persistentEntityStore"
    ));
    // With false, an unknown type gives -1 instead of being registered, and the check below turns
    // that into null.
    final int typeId = store.getEntityTypeId(type, false);
    // Splitting at the last dash lets names contain dashes: "a-b-7" gives name "a-b" and local id
    // 7.
    final int dashIndex = id.lastIndexOf("-");
    if (typeId == -1 || dashIndex == -1) {
      return null;
    }

    String idsStr = StringUtils.substring(id, dashIndex + 1);
    int localId;
    try {
      // Values above Integer.MAX_VALUE also fail to parse and end up here as null.
      localId = Integer.parseInt(idsStr);
    } catch (NumberFormatException e) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to parse WatchFolder id: " + idsStr);
      }
      return null;
    }
    final PersistentEntityId pid = new PersistentEntityId(typeId, localId);

    try {
      final Entity entity = DnqUtils.fromPersistentId(pid);
      final String name = StringUtils.substring(id, 0, dashIndex);
      // The name must match the stored name, ignoring case, so "-42" or "Other-42" will not
      // resolve folder 42 named "My Bugs".
      if (name == null || name.length() <= 0 || !name.equalsIgnoreCase(PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName()))) {
        return null;
      }
      // Read access is judged for the current user, so the same id can resolve for one user and
      // give null for another.
      if (!((WatchFolderImpl) (Object) DnqUtils.getPersistentClassInstance(entity, "WatchFolder")).isFolderAccessible(
        Operation.READ,
        ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(),
        entity
      )) {
        if (log.isWarnEnabled()) {
          log.warn("WatchFolder id: " + idsStr + " is not accessible");
        }
        return null;
      }
      return entity;
    } catch (EntityRemovedInDatabaseException e) {
      if (log.isWarnEnabled()) {
        log.warn("WatchFolder id: " + idsStr + " was removed");
      }
      return null;
    }
  }

  /**
   * These five helpers perform the same null-safe equality check; a null operation equals only a
   * null constant, so in isFolderAccessible it matches no branch and then fails on getOrdinal.
   */
  private static boolean isReadOperation(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  private static boolean isUpdateOperation(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  private static boolean isShareOperation(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  private static boolean isCreateOperation(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  private static boolean isDeleteOperation(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
