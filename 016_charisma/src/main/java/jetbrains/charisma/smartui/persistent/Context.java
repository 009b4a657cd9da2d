/*
 * Holds the state one search query is parsed and evaluated against: the context folders and the
 * projects they cover, the selected issues and the projects derived from them, plus several
 * per-instance caches of permission, tag, user, group and bundle lookups. Almost every getter
 * computes its value on first call and stores it in a field, so later calls return that stored
 * value even if the database or the current user changes. setSelectedIssues resets only
 * selectedProjects; the tag, same-project, reporter, operation and permission caches keep their
 * values. So selected issues must be set before any of those checks runs. Services and the current
 * user are fetched from ServiceLocator at the moment of each call.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavadocReference")
public class Context implements IContext {
    /**
     * Used only by getUsersInBundlesSet to warn about large user sets.
     */
    protected static Log log = LogFactory.getLog(Context.class);

    /**
     * Set together with contextProjects by setContextFolder; both stay null until that method
     * accepts a folder iterable.
     */
    private Iterable<Entity> contextFolders;
    /**
     * Flattened query projects of every context folder, in folder order; a project covered by two
     * folders appears twice here.
     */
    private List<Entity> contextProjects;
    /**
     * A set rather than a stack, created on first push: pushing the same folder twice and popping
     * it once removes it completely.
     */
    private Set<Entity> enclosingIssueFolders = null;
    /**
     * Null means no selection, which differs from an empty iterable: with null all projects count
     * as selected, with empty none do.
     */
    private Iterable<Entity> selectedIssues = null;

    private Set<Entity> tagsOfSelectedIssues;
    private Map<Operation, Boolean> cachedOperations;
    private Map<String, Boolean> cachedPermissions;
    /**
     * Null until first asked; after that it holds the answer for the user current at that moment.
     */
    private Boolean isReporterOfAllSelectedIssues;
    private Boolean isSelectedIssuesFromSameProject;
    private Set<Entity> selectedProjects;

    private Activity activity;
    /**
     * Keyed by prototype name, so prototypes with equal names share one entry.
     */
    private Map<String, Set> cachedUsers;
    /**
     * Null means not yet computed; see canReadUsers.
     */
    private Boolean canReadUsers = null;
    private Set<Entity> cachedGroups;
    private Set<Entity> cachedGroupsSuggestions;
    private Set<Entity> cachedAllCustomFieldPrototypes;

    /**
     * Ids of all users found in user bundles, built once by getUsersInBundlesSet.
     */
    private EntityIdSet usersInBundlesSet = null;
    /**
     * Built once by getUserBundles from the query engine's cached instance.
     */
    private YouTrackQueryEngine.MultiValueGetter userBundlesGetter = null;

    private List<Entity> userBundlesWithAllUsers = null;
    private List<Entity> readPermittedAllUsersBundleProjectCustomFields = null;

    /**
     * Both fields are looked up when the instance is created, so a Context can only be built while
     * ServiceLocator can supply these beans.
     */
    private final IField predefinedFieldStar = (IField) ServiceLocator.getBean("predefinedFieldStar");
    private final IField predefinedFieldVisibleTo = (IField) ServiceLocator.getBean("predefinedFieldVisibleTo");
    private boolean quotedValue;
    /**
     * Only stored and returned here; it is null when the no-argument constructor is used.
     */
    private _FunctionTypes._void_P1_E0<? super Integer> numberOfOrderedCallback;

    public Context() {
    }

    public Context(_FunctionTypes._void_P1_E0<? super Integer> numberOfOrderedCallback) {
        this.numberOfOrderedCallback = numberOfOrderedCallback;
    }

    public Iterable<Entity> getContextFolders() {
        return contextFolders;
    }

    public void setContextFolder(@Nullable final Iterable<Entity> folders) {
        // When folders is null or its first element is null, the previous folders and projects are
        // kept.
        if (folders == null || EntityOperations.equals(QueryOperations.getFirst(folders), null)) {
            // no usable folders: the context is left unchanged
            return;
        }
        contextFolders = folders;
        // Each folder's query projects are concatenated into one list; for example folders F1 ->
        // {A, B} and F2 -> {B} give [A, B, B].
        contextProjects = Sequence.fromIterable(folders).translate(new ITranslator2<Entity, Entity>() {
            public Iterable<Entity> translate(Entity it) {
                return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(it, "IssueFolder")).getQueryProjects(it);
            }
        }).toListSequence();
    }

    @Override
    @NotNull
    public Set<Entity> getSelectedProjects() {
        // Computed once and reused until setSelectedIssues or setSelectedProjects resets it.
        if (selectedProjects == null) {
            Iterable<Entity> iterable;
            // Three cases: no selection gives every Project, a non-empty selection gives the
            // distinct projects of its issues, an empty selection gives an empty set.
            if (selectedIssues == null) {
                // the context is without selected issue, so all projects are visible
                iterable = QueryOperations.queryGetAll("Project");
            } else if (!QueryOperations.isEmpty(selectedIssues)) {
                iterable = QueryOperations.selectDistinct(selectedIssues, "project");
            } else {
                iterable = SetSequence.fromSet(new HashSet<Entity>());
            }
            // Copied into a HashSet so duplicates from the source iterable collapse.
            selectedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), iterable);
        }
        return selectedProjects;
    }

    // ids of projects that can be taken into account while performing a query with this context.
    public Set<EntityId> getPositiveProjectIds() {
        // No accepted context folder yet, so no project ids; the duplicates in contextProjects
        // disappear in the set built below.
        if (contextProjects == null) {
            return Collections.EMPTY_SET;
        }
        Set<EntityId> result = new HashSet<EntityId>();
        for (Entity project : ((Collection<Entity>) contextProjects)) {
            result.add(project.getId());
        }
        return result;
    }

    public void setSelectedProjects(Iterable<Entity> projects) {
        selectedProjects = null;
        // Overrides the derived value; it stays in force until setSelectedIssues clears it.
        selectedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), projects);
    }

    @Override
    public Iterable<Entity> getSelectedIssues() {
        // A null selection is turned into an empty Issue query, so callers never receive null.
        return selectedIssues == null ? (Iterable<Entity>) QueryOperations.empty("Issue") : selectedIssues;
    }

    public void setSelectedIssues(Iterable<Entity> selectedIssues) {
        this.selectedIssues = selectedIssues;
        // Forces getSelectedProjects to derive projects from the new issues on its next call.
        selectedProjects = null;
    }

    public void setCurrentActivity(Activity activity) {
        this.activity = activity;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return activity;
    }

    public void pushEnclosingIssueFolder(Entity issueFolder) {
        if (enclosingIssueFolders == null) {
            enclosingIssueFolders = new HashSet<Entity>();
        }
        // Membership is what isEncloseByIssueFolder checks.
        enclosingIssueFolders.add(issueFolder);
    }

    public void popEnclosingIssueFolder(Entity issueFolder) {
        if (enclosingIssueFolders != null) {
            enclosingIssueFolders.remove(issueFolder);
        }
    }

    public boolean isEncloseByIssueFolder(Entity savedQuery) {
        return enclosingIssueFolders != null && enclosingIssueFolders.contains(savedQuery);
    }

    public boolean hasPermissionForSelectedIssuesProjects(Permission p) {
        // Checks against the current user from the "currentUser" bean.
        return hasPermissionForSelectedIssuesProjects(p, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }

    public boolean hasPermissionForSelectedIssuesProjects(Permission p, Entity u) {
        // Cached per user login and permission; see getCachedPermission for the key.
        Boolean res = getCachedPermission(u, p);
        if (res == null) {
            // Starts true so an empty project set passes; with no selection, every project must
            // grant the permission.
            res = true;
            // Stops at the first project where the user lacks the permission.
            for (Entity project : SetSequence.fromSet(getSelectedProjects())) {
                if (!((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).hasPermission(p, project, u)) {
                    res = false;
                    break;
                }
            }
            putCachedPermission(u, p, res);
        }
        return res;
    }

    public boolean allSelectedProjects(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> matches) {
        Set<Entity> selectedProjects = getSelectedProjects();
        if (selectedProjects == null) {
            return true;
        }
        // True only when matches holds for every selected project.
        return SetSequence.fromSet(selectedProjects).all(matches);
    }

    public boolean allSelectedIssues(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> matches) {
        // No selection counts as a match for any predicate.
        if (selectedIssues == null) {
            return true;
        }
        return Sequence.fromIterable(selectedIssues).all(matches);
    }

    public Collection<Entity> getContextProjects() {
        return contextProjects;
    }

    public boolean isSelectedIssuesFromSameProject() {
        if (isSelectedIssuesFromSameProject == null) {
            // Computed once; later changes to selectedIssues are not reflected.
            calculateIsSelectedIssuesFromSameProject();
        }
        return isSelectedIssuesFromSameProject;
    }

    public boolean isReporterOfAllSelectedIssues() {
        if (isReporterOfAllSelectedIssues == null) {
            // The current user is taken at first call and the answer is cached for later calls.
            final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
            isReporterOfAllSelectedIssues = allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
                public Boolean invoke(Entity i) {
                    return EntityOperations.equals(AssociationSemantics.getToOne(i, "reporter"), user);
                }
            });
        }
        return isReporterOfAllSelectedIssues;
    }

    public boolean selectedIssuesContainTag(Entity tag) {
        // Built once from the issues selected at first call.
        if (tagsOfSelectedIssues == null) {
            calculateTagsOfSelectedIssues();
        }
        return tagsOfSelectedIssues.contains(tag);
    }

    public boolean canTagUntagSelectedIssues(Entity issueTag) {
        final Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        // A null tag can never be applied or removed.
        if (EntityOperations.equals(issueTag, null)) {
            return false;
        }
        // The tag must be readable, and either updatable by the user or the user must hold
        // PRIVATE_UPDATE_ISSUE in every selected project.
        if (
                ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(issueTag, "WatchFolder")).isFolderAccessible(Operation.READ, user, issueTag)
                        &&
                        (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(issueTag, "WatchFolder")).isFolderAccessible(Operation.UPDATE, user, issueTag) ||
                                hasPermissionForSelectedIssuesProjects(Permission.PRIVATE_UPDATE_ISSUE, user)
                        )

                ) {
            return true;
        }

        return false;
    }

    private void calculateTagsOfSelectedIssues() {
        // Union of the tags of all selected issues; an absent selection yields an empty set
        // through getSelectedIssues.
        tagsOfSelectedIssues = SetSequence.fromSet(new HashSet<Entity>());
        for (Entity i : Sequence.fromIterable(getSelectedIssues())) {
            SetSequence.fromSet(tagsOfSelectedIssues).addSequence(Sequence.fromIterable(AssociationSemantics.getToMany(i, "tags")));
        }
    }

    private void calculateIsSelectedIssuesFromSameProject() {
        // The first non-null project becomes the baseline; an issue with a null project is skipped
        // until a baseline exists.
        Entity p = null;
        if (selectedIssues != null) {
            for (Entity i : Sequence.fromIterable(selectedIssues)) {
                if (EntityOperations.equals(p, null)) {
                    p = AssociationSemantics.getToOne(i, "project");
                } else if (!EntityOperations.equals(p, AssociationSemantics.getToOne(i, "project"))) {
                    isSelectedIssuesFromSameProject = false;
                    return;
                }
            }
        }
        isSelectedIssuesFromSameProject = true;
    }

    public boolean isSelectedIssuesAccessible(Operation o) {
        // Cached per operation, so each operation is checked over the selection at most once.
        Boolean res = getCachedOperation(o);
        if (res == null) {
            res = true;

            if (selectedIssues != null && !QueryOperations.isEmpty(selectedIssues)) {
                Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
                for (Entity i : Sequence.fromIterable(selectedIssues)) {
                    // Stops at the first issue the current user cannot access with this operation.
                    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isAccessible(o, currentUser, i)) {
                        res = false;
                        break;
                    }
                }
            } else {// empty context, everything is accessible
                res = true;
            }
            putCachedOperation(o, res);
        }
        return res;
    }

    private Boolean getCachedOperation(Operation o) {
        if (cachedOperations == null) {
            return null;
        }
        // Null means the operation has not been checked yet.
        return MapSequence.fromMap(cachedOperations).get(o);
    }

    private void putCachedOperation(Operation o, boolean res) {
        if (cachedOperations == null) {
            cachedOperations = MapSequence.fromMap(new HashMap<Operation, Boolean>());
        }
        MapSequence.fromMap(cachedOperations).put(o, res);
    }

    private Boolean getCachedPermission(Entity user, Permission p) {
        if (cachedPermissions == null) {
            return null;
        }
        // The key is the user's login, or "<no user>" when it has none, followed directly by the
        // permission key, with no separator.
        return MapSequence.fromMap(cachedPermissions).get(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + p.getKey());
    }

    private void putCachedPermission(Entity user, Permission p, boolean res) {
        if (cachedPermissions == null) {
            cachedPermissions = MapSequence.fromMap(new HashMap<String, Boolean>());
        }
        MapSequence.fromMap(cachedPermissions).put(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + p.getKey(), res);
    }

    public Set<Entity> getAllCustomFieldPrototypes() {
        // Every CustomFieldPrototype is loaded once and reused for the life of this context.
        if (cachedAllCustomFieldPrototypes == null) {
            final HashSet<Entity> allProtos = new HashSet<Entity>();
            for (Entity proto : Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype"))) {
                allProtos.add(proto);
            }
            cachedAllCustomFieldPrototypes = allProtos;
        }
        return cachedAllCustomFieldPrototypes;
    }

    public void forEach(final _FunctionTypes._void_P1_E0<? super Entity> f) {
        // Runs f once per selected issue; nothing runs when there is no selection.
        Sequence.fromIterable(getSelectedIssues()).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                f.invoke(it);
            }
        });
    }

    /**
     * if linkPrototype == null then all possible links should be returned
     */
    public Iterable<Entity> getLinkedIssues(Entity linkPrototype, boolean outward) {
        // Stays null when no issues are selected, so callers get null rather than an empty result.
        Iterable<Entity> linkedIssues = null;
        for (Entity i : getSelectedIssues()) {
            if (linkedIssues == null) {
                linkedIssues = getLinkedIssues(i, linkPrototype, outward);
            } else {
                // Keeps only issues linked to every selected issue: issue 1 linked to {X, Y} and
                // issue 2 linked to {Y, Z} give {Y}.
                linkedIssues = QueryOperations.intersect(linkedIssues, getLinkedIssues(i, linkPrototype, outward));
            }
        }
        return linkedIssues;
    }

    private Iterable<Entity> getLinkedIssues(Entity issue, Entity linkPrototype, boolean outward) {
        if (EntityOperations.equals(linkPrototype, null)) {
            // With no prototype, all links of the issue are returned and outward has no effect.
            return IssueLinkPrototypeUtil.getAllLinkedIssues(issue);
        }
        return (Iterable<Entity>) IssueLinkPrototypeUtil.getLinkedIssues(issue, new DirectedLink(linkPrototype, outward));
    }

    public Set getChanedUsersForPrototype(Entity prototype) {
        // Returns null both when nothing was cached yet and when this prototype name has no entry.
        return cachedUsers == null ? null : MapSequence.fromMap(cachedUsers).get(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    }

    public void setChanedUsersForPrototype(Entity prototype, Set users) {
        if (cachedUsers == null) {
            cachedUsers = MapSequence.fromMap(new HashMap<String, Set>());
        }
        // A later call with the same prototype name replaces the earlier set.
        MapSequence.fromMap(cachedUsers).put(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), users);
    }

    public boolean canReadUsers() {
        Boolean result = canReadUsers;
        if (result == null) {
            // Asked once for the current user, then answered from the field.
            result = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_USER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
            this.canReadUsers = result;
        }
        return result;
    }

    /**
     * Check if group might be shown on UI. For example, list of different places.
     */
    public boolean isVisibleGroup(Entity group) {
        // Groups marked allUsersGroup are always visible.
        if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
            return true;
        }
        // A user with READ_USERGROUP may see every group.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_USERGROUP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
            return true;
        }
        if (cachedGroups == null) {
            // Otherwise only the current user's own groups are visible; that list is fetched once.
            cachedGroups = SetSequence.fromSetWithValues(new HashSet<Entity>(), ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getUserGroups(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()));
        }
        return QueryOperations.contains(cachedGroups, group);
    }

    /**
     * Check if group might be set as visible for the current user.
     */
    public boolean canBeSetAsVisibleFor(Entity group) {
        // Groups marked allUsersGroup can always be chosen.
        if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
            return true;
        }
        if (cachedGroupsSuggestions == null) {
            // The visibility provider is given this context and its answer is cached for later
            // calls.
            cachedGroupsSuggestions = SetSequence.fromSetWithValues(new HashSet<Entity>(), ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getAllGroupsForVisibility(this));
        }
        return QueryOperations.contains(cachedGroupsSuggestions, group);
    }

    /**
     * Does current selection contain draft issue
     *
     * @return true iff draft selected
     */
    public boolean containsDrafts() {
        // True only when exactly one issue is selected, it is not removed and it is a draft.
        final Iterator<Entity> iterator = Sequence.fromIterable(getSelectedIssues()).iterator();
        if (!iterator.hasNext()) return false;
        Entity issue = iterator.next();
        if (iterator.hasNext() || EntityOperations.isRemoved(issue)) {
            // The iterator is left before its end, so an entity-store iterator is released here.
            disposeIteratorIfNecessary(iterator);
            return false;
        }
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue);
    }

    public boolean isUserInSomeBundle(Entity user) {
        EntityIdSet set = getUsersInBundlesSet();
        // Uses the id set built once by getUsersInBundlesSet.
        return set.contains(user.getId());
    }

    public Iterable<EntityId> getUserBundles(Entity user) {
        YouTrackQueryEngine.MultiValueGetter getter = userBundlesGetter;
        if (getter == null) {
            final EntityIterableBase iterable = getUsersInBundlesIterable();
            // The first call builds the getter inside the iterable's transaction; later calls
            // reuse it.
            getter = (YouTrackQueryEngine.MultiValueGetter) iterable.getOrCreateCachedInstance(iterable.getTransaction());
            userBundlesGetter = getter;
        }
        return getter.getValue(user.getId());
    }

    public List<Entity> getUserBundlesWithAllUsers() {
        List<Entity> result = userBundlesWithAllUsers;
        if (result == null) {
            // Bundles flagged containsAllUsersGroup are queried once and kept as a list.
            result = Sequence.fromIterable(QueryOperations.query(null, "UsersBundle", new PropertyEqual("containsAllUsersGroup", Boolean.TRUE))).toListSequence();
            this.userBundlesWithAllUsers = result;
        }
        return result;
    }

    @Override
    public List<Entity> getReadPermittedAllUsersBundleProjectCustomFields() {
        List<Entity> result = readPermittedAllUsersBundleProjectCustomFields;
        if (result == null) {
            Iterable<Entity> found = Collections.<Entity>emptyList();
            for (Entity bundle : ListSequence.fromList(getUserBundlesWithAllUsers())) {
                // Union over those bundles of the fields the current user may read with
                // SORTED_READ access.
                found = QueryOperations.union(found, ((Security) ServiceLocator.getBean("security")).getPermittedProjectCustomFields(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), bundle, Security.CustomFieldsAccess.SORTED_READ));
            }
            // Stored so later calls skip the security lookups.
            result = Sequence.fromIterable(found).toListSequence();
            readPermittedAllUsersBundleProjectCustomFields = result;
        }
        return result;
    }

    private EntityIdSet getUsersInBundlesSet() {
        EntityIdSet result = usersInBundlesSet;
        if (result == null) {
            final EntityIterableBase bundles = getUsersInBundlesIterable();
            // The whole id set is built once and kept for this context.
            result = (EntityIdSet) bundles.toSet(bundles.getTransaction());
            // Only a warning is logged; the large set is still cached and used.
            if (result.count() > 10000) {
                if (log.isWarnEnabled()) {
                    log.warn("More than 10000 users are used in some bundle, this is suboptimal");
                }
            }
            usersInBundlesSet = result;
        }
        return result;
    }

    private EntityIterableBase getUsersInBundlesIterable() {
        // Asks the query engine for a fresh iterable on every call; callers cache what they derive
        // from it.
        final YouTrackQueryEngine queryEngine = (YouTrackQueryEngine) ServiceLocator.getBean("queryEngine");
        return queryEngine.getAllUsersInUserBundles();
    }

    private void disposeIteratorIfNecessary(Iterator iterator) {
        // Only entity-store iterators need disposing; other iterators are left alone.
        if (iterator instanceof EntityIteratorBase) {
            ((EntityIteratorBase) iterator).disposeIfShouldBe();
        }
    }

    public boolean isQuotedValue() {
        return quotedValue;
    }

    public void setQuotedValue(boolean quotedValue) {
        // Stored only; nothing else in this class reads it.
        this.quotedValue = quotedValue;
    }

    public IField getPredefinedFieldVisibleTo() {
        return predefinedFieldVisibleTo;
    }

    public IField getPredefinedFieldStar() {
        return predefinedFieldStar;
    }

    /**
     * Null when the no-argument constructor was used.
     */
    public _FunctionTypes._void_P1_E0<? super Integer> getNumberOfOrderedCallback() {
        return numberOfOrderedCallback;
    }
}
