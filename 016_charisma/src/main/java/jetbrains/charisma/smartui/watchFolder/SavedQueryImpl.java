/*
 * Defines the persistent class for SavedQuery entities. These are named search queries attached to
 * a user's search request through its savedQueries aggregation, and a hidden flag separates
 * explicit saved searches from ones kept for ad-hoc queries. The static constructor and
 * findOrCreate methods either reach the class instance registered by run() or build a
 * QueryingEntityCreator. That creator first narrows existing entities by the chosen fields and
 * writes all fields only when it creates a new one. Lookup methods combine query filters over one
 * search request's savedQueries or over all SavedQuery entities, and the flush trigger keeps names
 * unique within a search request.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class SavedQueryImpl extends WatchFolderImpl {
  /**
   * Entity type name used by run() for registration, by every static constructor lookup and as the
   * type handed to the creators in findOrCreate.
   */
  private static String __ENTITY_TYPE__ = "SavedQuery";
  public static final String ID_PREFIX = "$s$";

  public SavedQueryImpl() {
  }

  @Override
  public void run() {
    // Registers this instance under the "SavedQuery" type name; the static constructor methods
    // fetch the instance for that name through getPersistentClassInstance.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }
  /**
   * Writes query and date through setQuery, so the timestamp is taken in this call; searchRequest
   * and hidden are left unset by this overload.
   */
  protected Entity _constructor(String name, String query, String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);
    setQuery(query, System.currentTimeMillis(), entity);
    return entity;
  }
  /**
   * Fills name, query and creation time, then adds the entity to searchRequest's savedQueries,
   * which also points its searchRequest link at that request. The hidden flag is not written here.
   */
  protected Entity _constructor(String name, String query, Entity searchRequest, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    PrimitiveAssociationSemantics.set(entity, "date", Long.valueOf(System.currentTimeMillis()));
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", entity);
    return entity;
  }
  /**
   * Same as the four-argument form plus the hidden flag, which decides whether query is required
   * in isPropertyRequired and which URL getUrlUnsafe builds.
   */
  protected Entity _constructor(String name, String query, Entity searchRequest, boolean hidden, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    PrimitiveAssociationSemantics.set(entity, "date", Long.valueOf(System.currentTimeMillis()));
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", entity);
    PrimitiveAssociationSemantics.set(entity, "hidden", Boolean.valueOf(hidden), Boolean.class);
    return entity;
  }
  /**
   * Only "query" can be required, and only while hidden is false, so a hidden entry may keep a
   * null query; every other property name gives false.
   */
  public boolean isPropertyRequired(String propName, Entity e) {
    if ((propName.equals("query") == true)) {
      return !((Boolean) PrimitiveAssociationSemantics.get(e, "hidden", Boolean.class, null));
    }
    return false;
  }
  @Override
  public String getDisplayName(Entity e) {
    super.getDisplayName(e);
    return ((IField) ServiceLocator.getBean("predefinedFieldSavedQuery")).getPresentation();
  }
  @Override
  public void executeBeforeFlushTrigger(final Entity e) {
    super.executeBeforeFlushTrigger(e);
    // The uniqueness check runs only for new entities or when name changed, so editing query or
    // hidden alone never triggers it.
    if (EntityOperations.isNew(e) || EntityOperations.hasChanges(((TransientEntity) e), "name")) {
      // name changed or created
      if (!(QueryOperations.isEmpty(Sequence.<Entity>fromIterable(QueryOperations.<Entity>query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(e, "searchRequest"), "savedQueries"), "SavedQuery", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null)))).where(new IWhereFilter<Entity>() {
        // The query collects entries of the same search request with this name, and this filter
        // drops e itself so an entity never conflicts with itself. Any entry left is a duplicate:
        // if the request already holds "Bugs" and a second "Bugs" is created, one match remains
        // and the flush throws.
        @Override
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, e));
        }
      })))) {
        // Both branches throw the same localized message with the name appended in parentheses,
        // e.g. "(Bugs)"; only a non-removed entity is attached to the inner exception.
        throw (EntityOperations.isRemoved(e)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery.A_saved_search_with_this_name_already_exists", new Object[]{}) + "(" + (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null) + ")")) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery.A_saved_search_with_this_name_already_exists", new Object[]{}) + "(" + (String) PrimitiveAssociationSemantics.get(e, "name", String.class, null) + ")", ((TransientEntity) e)));
      }
    }
  }
  /**
   * Query and date are always written together here; the date comes from the caller, and
   * _constructor passes the current time.
   */
  public void setQuery(String query, Long date, Entity e) {
    PrimitiveAssociationSemantics.set(e, "query", query, String.class);
    PrimitiveAssociationSemantics.set(e, "date", date);
  }
  @Override
  public Entity getOwner(Entity e) {
    // Ownership is read through the search request that aggregates this entry, not through a link
    // on the saved query itself.
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(e, "searchRequest"), "owner");
  }
  @Override
  public String getTitle(Entity e) {
    // A title is produced only for another user's entry; when the owner is the current user the
    // result is the empty string. With no query the title names just the owner's full name, and
    // with a query such as "#bug" it names both the query and the owner.
    if (getQuery(e) == null) {
      if (!(EntityOperations.equals(getOwner(e), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery._owned_by_{0}", new Object[]{PrimitiveAssociationSemantics.get(getOwner(e), "fullName", String.class, null)});
      }
    } else if (!(EntityOperations.equals(getOwner(e), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery.{0}_owned_by_{1}", new Object[]{getQuery(e), PrimitiveAssociationSemantics.get(getOwner(e), "fullName", String.class, null)});
    }
    return "";
  }
  @Override
  public String getNotificationTitle(Entity user, Entity e) {
    // When name is unset, IssueFolderImpl.getNullName() is used in its place.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery._{0}_saved_search", new Object[]{PrimitiveAssociationSemantics.get(e, "name", String.class, IssueFolderImpl.getNullName())});
  }
  public String getQuery(Entity e) {
    return (String) PrimitiveAssociationSemantics.get(e, "query", String.class, null);
  }
  @Override
  public boolean isExplicit(Entity e) {
    // Explicit means not hidden, the same test isPropertyRequired applies to query.
    return !((Boolean) PrimitiveAssociationSemantics.get(e, "hidden", Boolean.class, null));
  }
  @Override
  public String getUrlUnsafe(String newQuery, Integer pageNumber, Entity e) {
    // Explicit entries link to the Search template with the folder id from
    // SpecialFolders.getFolderId plus page p and query q. Hidden entries link to the Issues
    // template with only p and q, so no folder id appears in their URL.
    return !(((Boolean) PrimitiveAssociationSemantics.get(e, "hidden", Boolean.class, null)).booleanValue()) ? UrlUtil.getHtmlTemplateUri("Search", "id", new QueryParameter[]{new QueryParameter("id", SpecialFolders.getFolderId(e), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNumber, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", newQuery, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}) : UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("p", pageNumber, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", newQuery, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  public static Entity constructor() {
    // Each static constructor fetches the class instance registered for "SavedQuery" and delegates
    // to the matching _constructor overload.
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }



  public static Entity constructor(String name, String query) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, query, __ENTITY_TYPE__);
  }



  private static Entity constructor(String name, String query, Entity searchRequest) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, query, searchRequest, __ENTITY_TYPE__);
  }



  private static Entity constructor(String name, String query, Entity searchRequest, boolean hidden) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, query, searchRequest, hidden, __ENTITY_TYPE__);
  }



  public static Entity findSavedQueryForUser(UserSearchRequest searchRequest, final Entity user, String query) {
    // Prefers an explicit entry in the given search request whose query text matches exactly; the
    // UnaryNot excludes hidden entries.
    final Entity ownQuery = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(searchRequest.getSavedQueries(), "SavedQuery", new And(new PropertyEqual("query", query), new UnaryNot(new PropertyEqual("hidden", true)))));
    if (!(EntityOperations.equals(ownQuery, null))) {
      return ownQuery;
    }

    // Otherwise searches all SavedQuery entities with that query text and keeps those
    // WatchFolderImpl.whereSharedIsVisible allows for user; this fallback applies no hidden
    // filter.
    return QueryOperations.<Entity>getFirst((Iterable<Entity>) WatchFolderImpl.whereSharedIsVisible(user, QueryOperations.<Entity>query(null, "SavedQuery", new PropertyEqual("query", query))));
  }

  public static Entity findSavedQuery(UserSearchRequest searchRequest, String name, String query) {
    // Name and query must both match, hidden entries are skipped and only the given search request
    // is searched; the first hit is returned.
    return QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(searchRequest.getSavedQueries(), "SavedQuery", new And(new And(new PropertyEqual("name", name), new PropertyEqual("query", query)), new UnaryNot(new PropertyEqual("hidden", true)))));
  }

  public static Iterable<Entity> getSavedQueries(final Entity user) {
    // Hands the user's own explicit entries and all other explicit entries to
    // WatchFolderImpl.getOrdered, which produces the final sequence.
    return WatchFolderImpl.getOrdered(user, getOwn(user), getNotOwn(user));
  }

  public static Iterable<Entity> getOwn(final Entity user) {
    // The search request is resolved for the given user through UserProfileService, not taken from
    // the current user.
    return QueryOperations.<Entity>query(((UserSearchRequest) ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(user)).getSavedQueries(), "SavedQuery", new UnaryNot(new PropertyEqual("hidden", true)));
  }

  private static Iterable<Entity> getNotOwn(final Entity user) {
    // Every explicit SavedQuery in the store minus the user's own; no visibility filter is applied
    // here.
    return QueryOperations.<Entity>query(QueryOperations.<Entity>exclude(QueryOperations.<Entity>queryGetAll("SavedQuery"), SavedQueryImpl.getOwn(user)), "SavedQuery", new UnaryNot(new PropertyEqual("hidden", true)));
  }

  public static Iterable<Entity> whereQueryIs(Iterable<Entity> savedQueries, String query) {
    return QueryOperations.<Entity>query(savedQueries, "SavedQuery", new PropertyEqual("query", query));
  }



  public static Entity findHidden(String query, boolean create) {
    // Null becomes the empty string and anything else is trimmed, so " a " and "a" find the same
    // entry.
    query = (query == null ? "" : query == null ? null : query.trim());
    Entity searchRequest = AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "searchRequest");
    Entity savedQuery;
    // Creation needs both the create flag and the current user's CREATE_WATCH_FOLDER permission;
    // without either the method only looks up and can come back empty.
    if (create && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      // The lookup matches on query, searchRequest and hidden but not name. An existing hidden
      // entry with this query is therefore reused, and the "q_" plus timestamp name applies only
      // to a newly created one; two calls with "state: open" return the same entity.
      savedQuery = findOrCreate("q_" + System.currentTimeMillis(), query, searchRequest, true, new String[]{"query", "searchRequest", "hidden"});
      // Sets hidden to true again on whichever entity came back, created or found.
      PrimitiveAssociationSemantics.set(savedQuery, "hidden", Boolean.valueOf(true), Boolean.class);
    } else {
      // Read-only path: the current user's hidden entry for this exact query text.
      savedQuery = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "SavedQuery", new And(new And(new PropertyEqual("query", query), new LinkEqual("searchRequest", searchRequest)), new PropertyEqual("hidden", true))));
    }

    return savedQuery;
  }

  @Nullable
  public static Entity findById(String id) {
    // Resolves the id through WatchFolderImpl.fromId and keeps the result only if it is a
    // SavedQuery.
    return DnqUtils.as(WatchFolderImpl.fromId("SavedQuery", id), "SavedQuery");
  }

  public static Entity findOrCreate(String name, String query, Entity searchRequest) {
    // Matches only on name and searchRequest, so an existing entry with that name is returned even
    // if its query differs.
    return findOrCreate(name, query, searchRequest, new String[]{"name", "searchRequest"});
  }

  public static Iterable<Entity> findByName(final String name) {
    final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // Searches the current user's list from getSavedQueries, own and others' explicit entries, for
    // an exact name match.
    return QueryOperations.<Entity>query(getSavedQueries(user), "SavedQuery", new PropertyEqual("name", name));
  }

  public static Entity findQueryByName(final String name) {
    return QueryOperations.<Entity>getFirst(findByName(name));
  }

  /**
   * Wraps the generic creator for entityType. query() starts from the parent's result and adds one
   * filter for each of name, query, date and searchRequest named in queriedParams, using the
   * captured values. created() lets the parent act first and then writes every captured field,
   * whether or not it was queried.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final String name, final String query, final Entity searchRequest, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String capturedName = name;
    final String capturedQuery = query;
    // The timestamp is taken once when the creator is built, so a "date" filter and the date
    // written on creation share the same value.
    final Long capturedDate = System.currentTimeMillis();
    final Entity capturedSearchRequest = searchRequest;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new PropertyEqual("name", capturedName));
        }
        if (queriedParams.contains("query")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new PropertyEqual("query", capturedQuery));
        }
        if (queriedParams.contains("date")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new PropertyEqual("date", capturedDate));
        }
        if (queriedParams.contains("searchRequest")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new LinkEqual("searchRequest", capturedSearchRequest));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity e) {
        parent.created(e);
        PrimitiveAssociationSemantics.set(e, "name", capturedName, String.class);
        PrimitiveAssociationSemantics.set(e, "query", capturedQuery, String.class);
        PrimitiveAssociationSemantics.set(e, "date", capturedDate);
        // Adding e to the search request's savedQueries also sets its searchRequest link.
        AggregationAssociationSemantics.setManyToOne(capturedSearchRequest, "savedQueries", "searchRequest", e);
      }
    };
  }

  public static Entity findOrCreate(String name, String query, Entity searchRequest, String[] queriedParams) {
    // buildSet turns the field names into the set that drives both the parent creator and the
    // extra filters; the creator then runs against the transientEntityStore bean.
    return getEntityCreator(__ENTITY_TYPE__, name, query, searchRequest, BasePersistentClassImpl.buildSet(queriedParams)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

  /**
   * Same as the other getEntityCreator, with hidden added as a field that can be filtered on and
   * is always written on creation.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final String name, final String query, final Entity searchRequest, final boolean hidden, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String capturedName = name;
    final String capturedQuery = query;
    final Long capturedDate = System.currentTimeMillis();
    final Entity capturedSearchRequest = searchRequest;
    final boolean capturedHidden = hidden;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new PropertyEqual("name", capturedName));
        }
        if (queriedParams.contains("query")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new PropertyEqual("query", capturedQuery));
        }
        if (queriedParams.contains("date")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new PropertyEqual("date", capturedDate));
        }
        if (queriedParams.contains("searchRequest")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new LinkEqual("searchRequest", capturedSearchRequest));
        }
        if (queriedParams.contains("hidden")) {
          result = QueryOperations.<Entity>query(result, "SavedQuery", new PropertyEqual("hidden", capturedHidden));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity e) {
        parent.created(e);
        PrimitiveAssociationSemantics.set(e, "name", capturedName, String.class);
        PrimitiveAssociationSemantics.set(e, "query", capturedQuery, String.class);
        PrimitiveAssociationSemantics.set(e, "date", capturedDate);
        AggregationAssociationSemantics.setManyToOne(capturedSearchRequest, "savedQueries", "searchRequest", e);
        PrimitiveAssociationSemantics.set(e, "hidden", Boolean.valueOf(capturedHidden), Boolean.class);
      }
    };
  }

  public static Entity findOrCreate(String name, String query, Entity searchRequest, boolean hidden, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, name, query, searchRequest, hidden, BasePersistentClassImpl.buildSet(queriedParams)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }
}
