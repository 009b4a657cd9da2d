/*
 * Caches, for one HTTP request, the current user's profile settings and the per-project and
 * per-field lookups that issue rendering asks for many times. The static get() creates the single
 * instance lazily and stores it as a request attribute, so every caller in the same request shares
 * it, while getDontCreate() only returns an existing instance and hides it when disabled is set.
 * The constructor reads the user and profile values eagerly. Most other getters call a service or
 * entity on first use and memoize the answer, in a boxed field or in a map keyed by entity id,
 * project local id or issue local id.
 */
package jetbrains.charisma.smartui.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

import webr.framework.controller.BaseApplication;

public class IssueRequestDataHolder {
  /**
   * Request attribute key under which the per-request instance is stored; using the class name
   * keeps it distinct from other attributes.
   */
  private static String NAME = IssueRequestDataHolder.class.getName();

  /**
   * Private codes for the per-project permission sets; initPermissions maps
   * Permission.READ_COMMENT and Permission.CREATE_COMMENT onto them.
   */
  private static int READ_COMMENT = 1;
  private static int CREATE_COMMENT = 2;

  /**
   * Project local id to the set of codes above granted to the current user; a project with neither
   * permission gets an empty set, which is still cached so the check is not repeated.
   */
  private LongHashMap<LongHashSet> projectPermissions = new LongHashMap<LongHashSet>();

  /**
   * Project local id to that project's priority field; a null field is stored but reads back as
   * missing, so it is looked up again on every call.
   */
  private LongHashMap<Entity> projectPriority = new LongHashMap<Entity>();

  /**
   * These three caches are keyed by the project custom field's id; nameToType also takes that key
   * despite its name.
   */
  private Map<EntityId, String> pcfToName = new HashMap<EntityId, String>();
  private Map<EntityId, CustomFieldEditorDTO> pcfToEditor = new HashMap<EntityId, CustomFieldEditorDTO>();
  private Map<EntityId, CustomFieldType> nameToType = new HashMap<EntityId, CustomFieldType>();

  /**
   * Per-project results of getVisibleFields before per-issue filtering; the conditional map holds
   * the shared Collections.emptyList() when a project has no conditional fields.
   */
  private LongHashMap<List<Entity>> projectToVisibleFields = new LongHashMap<List<Entity>>();
  private LongHashMap<List<Entity>> projectToConditionalFields = new LongHashMap<List<Entity>>();
  /**
   * Only prototypes that are not read-only are cached here; read-only ones are fetched again on
   * each call.
   */
  private Map<EntityId, Entity> projectCustomFieldPrototypes = new HashMap<EntityId, Entity>();
  /**
   * Keyed by the root issue's persistent local id; filled only through
   * setDuplicateClusterUnflushed.
   */
  private LongHashMap<List<Entity>> duplicateClustersUnflushed = new LongHashMap<List<Entity>>();

  /**
   * Persistent local ids of issues whose votes have already been recounted in this request.
   */
  private LongHashSet votesRecounted = new LongHashSet();
  /**
   * Key is the project id string, then '#', then the field name; a null value records that the
   * lookup was done but found no field.
   */
  private StringHashMap<Entity> projectCustomFields = new StringHashMap<Entity>();

  /**
   * Stays null until initWatchRules is called, so callers check watchRulesInited and initialize
   * before using the setter or getter below.
   */
  private Map<Entity, Entity> watchFoldersToWatchRules = null;
  /**
   * May hold null values for non-editable bundles, which is why the getter tests containsKey
   * instead of null.
   */
  private Map<EntityId, String> bundleElementDialogs = new HashMap<EntityId, String>();

  /**
   * Boxed flags where null means not yet computed; once set, each keeps its first value for the
   * rest of the request.
   */
  private Boolean summaryMode;
  private Boolean hierarchyMode;
  private Boolean descriptionMode;
  private Boolean propertiesMode;
  private Boolean byVisible;
  private Boolean priorityVisible;
  /**
   * The first issue passed to isVerticalPropertiesIssuePriorityField, and the priority field of
   * that issue's project.
   */
  private Entity verticalPropertiesIssue;
  private UserSearchRequest searchRequest;
  private Entity verticalPropertiesIssuePriorityField;
  private Entity star;
  private Boolean sidebarHidden;
  private Boolean tagsVisible;

  /**
   * When true, getDontCreate returns null for this instance, while get() still returns it.
   */
  public boolean disabled;

  /**
   * Private so that only get() creates instances. getMe must be set first because every later
   * lookup in the constructor passes it to a service. Vertical properties default to true.
   */
  private IssueRequestDataHolder() {
    setMe(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    GeneralUserProfile userProfile = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(getMe());
    setMyTimeZone(userProfile.getTimeZone());
    setDateFieldFormat(userProfile.getDateFieldFormat());
    setMyLocale(userProfile.getLocale());
    setMyExceptionCollapsed(!((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(getMe()).isExceptionsExpanded());
    setHasAccessToCommands(((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasAccessToCommands(getMe()));
    setIsGuest(((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).isGuest(getMe()));
    setVerticalProperties(true);
  }

  @NotNull
  public CustomFieldType getCustomFieldType(Entity field) {
    EntityId id = field.getId();
    CustomFieldType type = nameToType.get(id);
    if (type == null) {
      type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "AbstractCustomFieldPrototype")).getType(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field));
      nameToType.put(id, type);
    }
    return type;
  }

  public boolean hasReadCommentPermission(Entity p) {
    return hasPermission(p, READ_COMMENT);
  }

  public boolean hasCreateCommentPermission(Entity p) {
    return hasPermission(p, CREATE_COMMENT);
  }

  @NotNull
  public UserSearchRequest getSearchRequest() {
    UserSearchRequest result = searchRequest;
    if (result == null) {
      result = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(getMe());
      searchRequest = result;
    }
    return result;
  }

  public boolean isSummaryMode() {
    // True only when the saved search request's detail level is SUMMARY; the description and
    // properties checks below compare against their own levels the same way.
    if (summaryMode == null) {
      summaryMode = EntityOperations.equals(((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(getMe()).getDetailLevel(), DetailLevelImpl.SUMMARY.get());
    }
    return summaryMode;
  }

  public boolean isHierarchyMode() {
    if (hierarchyMode == null) {
      hierarchyMode = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(getMe()).isShowHierarchy();
    }
    return hierarchyMode;
  }

  /**
   * Writes the persisted search request and the cached flag together so that isHierarchyMode
   * returns the new value without another lookup.
   */
  public void setHierarchyMode(boolean value) {
    ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(getMe()).setShowHierarchy(value);
    hierarchyMode = value;
  }

  public boolean isDescriptionMode() {
    if (descriptionMode == null) {
      descriptionMode = EntityOperations.equals(((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(getMe()).getDetailLevel(), DetailLevelImpl.DESCRIPTION.get());
    }
    return descriptionMode;
  }

  public boolean isPropertiesMode() {
    if (propertiesMode == null) {
      propertiesMode = EntityOperations.equals(((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(getMe()).getDetailLevel(), DetailLevelImpl.PROPERTIES.get());
    }
    return propertiesMode;
  }

  public boolean isByVisible() {
    if (byVisible == null) {
      byVisible = ((IField) ServiceLocator.getBean("predefinedFieldBy")).isVisible(getMe());
    }
    return byVisible;
  }

  /**
   * Returns an empty list for a null issue or one with no project. For each project, it computes
   * once the sorted fields whose prototype the search request shows and the current user can read,
   * plus the subset that has a condition link. Then, for each call, fields without a condition are
   * always kept and conditional ones only if visible in this issue. Example: fields A, B, C where
   * only C has a condition that fails for issue i gives [A, B].
   */
  public List<Entity> getVisibleFields(final Entity i) {
    if (EntityOperations.equals(i, null) || EntityOperations.equals(AssociationSemantics.getToOne(i, "project"), null)) {
      return Collections.emptyList();
    }

    final Entity project = AssociationSemantics.getToOne(i, "project");
    final long projectId = getEntityLocalId(project);

    List<Entity> visibleFields = projectToVisibleFields.get(projectId);
    List<Entity> visibleConditionalFields = projectToConditionalFields.get(projectId);

    if (visibleFields == null || visibleConditionalFields == null) {
      final UserSearchRequest req = getSearchRequest();
      final Entity loggedInUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      visibleFields = Sequence.fromIterable(((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).getSortedFields(project)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return req.isVisible(getCustomFieldPrototype(it)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(loggedInUser, it);
        }
      }).toListSequence();
      visibleConditionalFields = Sequence.fromIterable(QueryOperations.query(visibleFields, "ProjectCustomField", new UnaryNot(new LinkEqual("condition", null)))).toListSequence();
      projectToVisibleFields.put(projectId, visibleFields);
      // Swapping an empty result for the shared empty list lets the identity check below skip
      // per-issue filtering.
      if (QueryOperations.isEmpty(visibleConditionalFields)) {
        visibleConditionalFields = Collections.emptyList();
      }
      projectToConditionalFields.put(projectId, visibleConditionalFields);
    }
    final Collection visibleConditional = visibleConditionalFields;
    // the shared empty list marks a project without conditional fields, so no per-issue filtering is needed
    return (visibleConditional == Collections.emptyList() ?
      visibleFields :
      ListSequence.fromList(visibleFields).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(visibleConditional.contains(it)) || ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isVisibleInIssue(i, it);
        }
      }).toListSequence()
    );
  }

  /**
   * Caches the field's type-dependent id, keyed by the field's id.
   */
  public String getProjectCustomFieldName(Entity f) {
    EntityId id = f.getId();
    String name = pcfToName.get(id);
    if (name == null) {
      name = (String) ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(f, "ProjectCustomField")).getTypeDependentId(f);
      pcfToName.put(id, name);
    }
    return name;
  }

  /**
   * Builds and caches one DTO per field holding the editor template name and the field, which the
   * two public accessors below read.
   */
  private CustomFieldEditorDTO getProjectCustomFieldEditorDto(Entity f) {
    EntityId id = f.getId();
    CustomFieldEditorDTO dto = pcfToEditor.get(id);
    if (dto == null) {
      String name = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(f, "ProjectCustomField")).getEditorTemplateName(f);
      dto = new CustomFieldEditorDTO(name, f);
      pcfToEditor.put(id, dto);
    }
    return dto;
  }

  public Object getProjectCustomFieldEditorData(Entity f) {
    return getProjectCustomFieldEditorDto(f).data;
  }

  public String getProjectCustomFieldEditor(Entity f) {
    return getProjectCustomFieldEditorDto(f).name;
  }

  @Nullable
  public Entity getPriority(@Nullable Entity p) {
    if (p == null) {
      return null;
    }
    long projectId = getEntityLocalId(p);
    Entity field = projectPriority.get(projectId);
    if (field == null) {
      field = ((SuppliedField) ServiceLocator.getBean("issuePriority")).getProjectField(p);
      projectPriority.put(projectId, field);
    }
    return field;
  }

  /**
   * Computed from the first field passed and then cached, so later calls return that answer
   * whatever field they pass.
   */
  public boolean isPriorityVisible(Entity field) {
    if (priorityVisible == null) {
      priorityVisible = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(getMe()).isVisible(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field));
    }
    return priorityVisible;
  }

  /**
   * Null project means no permission; otherwise the permission set for the project is built once
   * and queried by code.
   */
  private boolean hasPermission(Entity p, int permission) {
    if (p == null) {
      return false;
    }
    long projectId = getEntityLocalId(p);
    LongHashSet permissions = projectPermissions.get(projectId);
    if (permissions == null) {
      permissions = initPermissions(p);
      projectPermissions.put(projectId, permissions);
    }
    return permissions.contains(permission);
  }

  private LongHashSet initPermissions(Entity p) {
    LongHashSet permissions = new LongHashSet();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasPermission(Permission.READ_COMMENT, p, getMe())) {
      permissions.add(READ_COMMENT);
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(getMe(), "User")).hasPermission(Permission.CREATE_COMMENT, p, getMe())) {
      permissions.add(CREATE_COMMENT);
    }
    return permissions;
  }

  private long getEntityLocalId(@NotNull Entity e) {
    return e.getId().getLocalId();
  }

  /**
   * Returns null for a null field; otherwise resolves the prototype link and caches it by the
   * field's id unless the prototype is read-only.
   */
  public Entity getCustomFieldPrototype(Entity pcf) {
    Entity entity = pcf;
    if (EntityOperations.equals(entity, null)) {
      return null;
    }
    EntityId id = entity.getId();
    Entity prototype = projectCustomFieldPrototypes.get(id);
    if (prototype == null) {
      prototype = AssociationSemantics.getToOne(pcf, "prototype");
      if (!(((TransientEntity) prototype).isReadonly())) {
        projectCustomFieldPrototypes.put(id, prototype);
      }
    }
    return prototype;
  }

  @Nullable
  public List<Entity> getDuplicateClusterUnflushed(Entity root) {
    return duplicateClustersUnflushed.get(((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getPersistentLocalId(root));
  }

  public void setDuplicateClusterUnflushed(Entity root, List<Entity> cluster) {
    duplicateClustersUnflushed.put(((IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue")).getPersistentLocalId(root), cluster);
  }

  public boolean areVotesRecountedFor(Entity issue) {
    return votesRecounted.contains(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue));
  }

  public void votesRecountedFor(Entity issue) {
    votesRecounted.add(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue));
  }

  /**
   * Does nothing for a null project. Storing a null pcf still creates the key, so
   * hasProjectCustomField then reports true for that name.
   */
  public void setProjectCustomField(@Nullable Entity p, String name, @Nullable Entity pcf) {
    if (!EntityOperations.equals(p, null)) {
      projectCustomFields.put(p.getId().toString() + '#' + name, pcf);
    }
  }

  public boolean hasProjectCustomField(@Nullable Entity p, String name) {
    return !EntityOperations.equals(p, null) && projectCustomFields.containsKey(p.getId().toString() + '#' + name);
  }

  @Nullable
  public Entity getProjectCustomField(@Nullable Entity p, String name) {
    if (EntityOperations.equals(p, null)) {
      return null;
    }
    String id = p.getId().toString() + '#' + name;
    Entity field = projectCustomFields.get(id);
    // A cached field that has been removed is evicted and reported as null, so the caller looks it
    // up again.
    if (EntityOperations.isRemoved(field)) {
      projectCustomFields.remove(id);
      return null;
    }
    return field;
  }

  public boolean watchRulesInited() {
    return watchFoldersToWatchRules != null;
  }

  public void initWatchRules() {
    watchFoldersToWatchRules = new HashMap<Entity, Entity>();
  }

  /**
   * Indexes the rule by its watchFolder link; a later rule for the same folder replaces the
   * earlier one.
   */
  public void setWatchRuleByWatchFolder(Entity rule) {
    watchFoldersToWatchRules.put(AssociationSemantics.<Entity>getToOne(rule, "watchFolder"), rule);
  }

  public Entity getWatchRuleByWatchFolder(Entity folder) {
    return watchFoldersToWatchRules.get(folder);
  }

  /**
   * Non-editable bundles map to null; the result is cached either way, keyed by the bundle's id.
   */
  public String getBundleElementDialog(Entity bundle) {
    EntityId id = bundle.getId();
    if (bundleElementDialogs.containsKey(id)) {
      return bundleElementDialogs.get(id);
    }
    String result = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isEditable(bundle) ? ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElementDialog(bundle) : null;
    bundleElementDialogs.put(id, result);
    return result;
  }

  /**
   * Binds to the first issue it is called with and returns false for any other issue. The priority
   * field comes from that first issue's project and is then compared with cf.
   */
  public boolean isVerticalPropertiesIssuePriorityField(Entity issue, Entity cf) {
    if (EntityOperations.equals(verticalPropertiesIssue, null)) {
      verticalPropertiesIssue = issue;
    } else if (!EntityOperations.equals(verticalPropertiesIssue, issue)) {
      return false;
    }

    if (EntityOperations.equals(verticalPropertiesIssuePriorityField, null)) {
      verticalPropertiesIssuePriorityField = ((SuppliedField) ServiceLocator.getBean("issuePriority")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    }

    return EntityOperations.equals(cf, verticalPropertiesIssuePriorityField);
  }

  /**
   * A null star from the service is not remembered, so it is searched for again on the next call.
   */
  public Entity getStar() {
    if (star == null) {
      star = ((StarService) ServiceLocator.getBean("starService")).findStar(getMe());
    }
    return star;
  }

  public boolean areTagsVisible() {
    if (tagsVisible == null) {
      tagsVisible = ((IField) ServiceLocator.getBean("predefinedFieldTag")).isVisible(getMe());
    }
    return tagsVisible;
  }

  /**
   * Inverts the display profile's show-sidebar setting and caches it for the request.
   */
  public boolean isSidebarHidden() {
    if (sidebarHidden == null) {
      sidebarHidden = !((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(getMe()).isShowSidebar();
    }
    return sidebarHidden;
  }

  private Entity myMe;

  public Entity getMe() {
    return this.myMe;
  }

  private void setMe(Entity value) {
    this.myMe = value;
  }

  private DateTimeZone myMyTimeZone;

  public DateTimeZone getMyTimeZone() {
    return this.myMyTimeZone;
  }

  private void setMyTimeZone(DateTimeZone value) {
    this.myMyTimeZone = value;
  }

  private Locale myMyLocale;

  public Locale getMyLocale() {
    return this.myMyLocale;
  }

  private void setMyLocale(Locale value) {
    this.myMyLocale = value;
  }

  private String myDateFieldFormat;

  public String getDateFieldFormat() {
    return this.myDateFieldFormat;
  }

  private void setDateFieldFormat(String value) {
    this.myDateFieldFormat = value;
  }

  private boolean myMyExceptionCollapsed;

  public boolean getMyExceptionCollapsed() {
    return this.myMyExceptionCollapsed;
  }

  private void setMyExceptionCollapsed(boolean value) {
    this.myMyExceptionCollapsed = value;
  }

  private boolean myHasAccessToCommands;

  public boolean getHasAccessToCommands() {
    return this.myHasAccessToCommands;
  }

  private void setHasAccessToCommands(boolean value) {
    this.myHasAccessToCommands = value;
  }

  private boolean myIsGuest;

  public boolean getIsGuest() {
    return this.myIsGuest;
  }

  private void setIsGuest(boolean value) {
    this.myIsGuest = value;
  }

  private boolean myVerticalProperties;

  public boolean getVerticalProperties() {
    return this.myVerticalProperties;
  }

  public void setVerticalProperties(boolean value) {
    this.myVerticalProperties = value;
  }

  @Nullable
  public static IssueRequestDataHolder get() {
    if (!BaseApplication.isInsideRequestProcessing()) {
      return null;
    }

    HttpServletRequest req = BaseApplication.getRequest();
    IssueRequestDataHolder dto = (IssueRequestDataHolder) req.getAttribute(NAME);
    if (dto == null) {
      dto = new IssueRequestDataHolder();
      req.setAttribute(NAME, dto);
    }
    return dto;
  }

  /**
   * Returns the instance only if get() has already created one in this request and it is not
   * disabled; it never creates one.
   */
  public static IssueRequestDataHolder getDontCreate() {
    if (!BaseApplication.isInsideRequestProcessing()) {
      return null;
    }
    IssueRequestDataHolder result = (IssueRequestDataHolder) BaseApplication.getRequest().getAttribute(NAME);
    if (result != null && result.disabled) {
      return null;
    }
    return result;
  }
}
