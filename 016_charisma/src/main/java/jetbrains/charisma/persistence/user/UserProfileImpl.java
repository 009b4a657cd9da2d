/*
 * Persistent-class implementation for UserProfile entities. run registers this instance under the
 * entity type, which is what lets the static constructor and the DnqUtils lookups reach it. New
 * profiles start with fixed UI defaults. Seen features are kept as one "|"-separated token string
 * that saveAsSeen appends to and isUnseen reads back. getRelatedProjects picks projects for the
 * profile through a chain of fallbacks.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;

import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.joda.time.DateTimeFieldType;

public class UserProfileImpl extends BasePersistentClassImpl {
    private static String __ENTITY_TYPE__ = "UserProfile";

    public void run() {
        // Must run before constructor() or any getPersistentClassInstance lookup for "UserProfile"
        // can find this instance.
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(String entityType) {
        // Defaults: saved searches and tags collapsed, distraction-free mode off, comments shown
        // in the activity stream, natural comment order, and the "default" UI theme.
        Entity entity = super._constructor(entityType);

        PrimitiveAssociationSemantics.set(entity, "savedSearchesExpanded", Boolean.valueOf(false), Boolean.class);
        PrimitiveAssociationSemantics.set(entity, "tagsExpanded", Boolean.valueOf(false), Boolean.class);
        PrimitiveAssociationSemantics.set(entity, "distractionFreeMode", Boolean.valueOf(false), Boolean.class);
        PrimitiveAssociationSemantics.set(entity, "showCommentsInActivityStream", Boolean.valueOf(true), Boolean.class);
        PrimitiveAssociationSemantics.set(entity, "naturalCommentsOrder", Boolean.valueOf(true), Boolean.class);
        PrimitiveAssociationSemantics.set(entity, "uiTheme", "default", String.class);

        return entity;
    }

    /**
     * With no stored tokens the feature token becomes the whole string. Otherwise it is appended
     * after "|", so "a" followed by saving "b" gives "a|b".
     */
    public void saveAsSeen(Feature feature, Entity entity) {
        if (isEmpty((String) PrimitiveAssociationSemantics.get(entity, "seenFeatures", String.class, null))) {
            PrimitiveAssociationSemantics.set(entity, "seenFeatures", feature.getToken(), String.class);
        } else {
            PrimitiveAssociationSemantics.set(entity, "seenFeatures", (String) PrimitiveAssociationSemantics.get(entity, "seenFeatures", String.class, null) + "|" + feature.getToken(), String.class);
        }
    }

    public boolean isUnseen(Feature feature, Entity entity) {
        // A feature released before the profile's user registered is never reported as unseen,
        // with the comparison done down to the millisecond.
        if (DateTimeOperations.isNotNull(feature.getReleaseDate()) && DateTimeOperations.compare(feature.getReleaseDate(), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "registered", null), DateTimeFieldType.millisOfSecond())) {
            return false;
        }

        boolean unseen = true;
        // A null token array means nothing has been seen yet, so the feature counts as unseen.
        final String[] tokens = DnqUtils.<UserProfileImpl>getPersistentClassInstance(entity, "UserProfile").getTokens(entity);
        if (tokens != null) {
            for (String token : tokens) {
                if (equalsNullSafe(token, feature.getToken())) {
                    unseen = false;
                    break;
                }
            }
        }
        return unseen;
    }

    public boolean isGuestProfile(Entity entity) {
        return DnqUtils.<UserImpl>getPersistentClassInstance(AssociationSemantics.getToOne(entity, "user"), "User").isGuest(AssociationSemantics.getToOne(entity, "user"));
    }

    /**
     * Returns null when seenFeatures is unset. The pipe is escaped because split takes a regular
     * expression, so "a|b" gives ["a", "b"].
     */
    private String[] getTokens(Entity entity) {
        if (PrimitiveAssociationSemantics.get(entity, "seenFeatures", String.class, null) == null) {
            return null;
        }
        return ((String) PrimitiveAssociationSemantics.get(entity, "seenFeatures", String.class, null)).split("\\|");
    }

    /**
     * Tries sources in order. First come the projects of the profile's filter folder if it has
     * any. Next is the project of the lastCreated issue. Then comes the first project the user may
     * update, taken from an unordered collection. If there are none, it returns the single
     * readable project, but only when exactly one exists. Otherwise it returns an empty result.
     */
    public Iterable<Entity> getRelatedProjects(Entity entity) {
        Entity folder = AssociationSemantics.getToOne(entity, "filterFolder");
        Iterable<Entity> profileProjects;
        if (!EntityOperations.equals(folder, null) && QueryOperations.getSize((profileProjects = DnqUtils.<IssueFolderImpl>getPersistentClassInstance(folder, "IssueFolder").getQueryProjects(folder))) > 0) {
            return profileProjects;
        } else if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "lastCreated"), null)) {
            return QueryOperations.singleton(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "lastCreated"), "project"));
        } else {
            Collection<Entity> projects = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(AssociationSemantics.getToOne(entity, "user"), Permission.UPDATE_PROJECT, false);
            if (projects.isEmpty()) {
                Collection<Entity> readableProjects = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(AssociationSemantics.getToOne(entity, "user"), Permission.READ_ISSUE, false);
                if (readableProjects.size() == 1) {
                    return QueryOperations.singleton(readableProjects.iterator().next());
                }
                return QueryOperations.empty("Project");
            }
            return QueryOperations.singleton(projects.iterator().next());
        }
    }


    /**
     * Creates a new UserProfile entity through the registered instance, so the defaults in
     * _constructor are applied.
     */
    public static Entity constructor() {
        return DnqUtils.<UserProfileImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    private static boolean equalsNullSafe(Object left, Object right) {
        return left != null ? left.equals(right) : left == right;
    }

}
