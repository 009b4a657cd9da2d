/*
 * Turns the groups and users an item is visible to into display text: a short form showing the
 * first entry plus a count of the rest, a full comma-separated form, and the list of titles that
 * the full form joins. Groups always come first, sorted by name, followed by users sorted by
 * login. When both inputs are empty, every form falls back to the localized all-users group name.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.service.UserFilterService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Builds display text for group/user visibility fields
 */
public class VisibilityGroupsProvider {
    /**
     * Example: groups Dev and QA plus user alice give "Dev +2"; a single group gives just its
     * name.
     */
    public static String getVisibilityPresentation(Iterable<Entity> visibilityGroups, Iterable<Entity> visibilityUsers) {
        int otherVisibilityCount = 0;
        String firstPresentation = null;
        // Concatenates the two sorted queries so that the first entry shown is the alphabetically
        // first group, or the first user by login when there are no groups.
        Iterator<Entity> groupOrUser = Sequence.fromIterable(QueryOperations.concat(QueryOperations.query(visibilityGroups, "UserGroup", new SortByProperty(null, "name", true)),
                QueryOperations.query(visibilityUsers, "User", new SortByProperty(null, "login", true)))).iterator();


        while (groupOrUser.hasNext()) {
            Entity groupOrUserEntity = groupOrUser.next();

            if (firstPresentation == null) {
                // Only the first entry is rendered; the remaining entries are only counted.
                firstPresentation = getElementPresentation(groupOrUserEntity);
            } else {
                otherVisibilityCount++;
            }
        }

        if (firstPresentation == null) {
            return UserGroupImpl.getAllUsersGroupNameInLocale();
        }

        if (otherVisibilityCount == 0) {
            return firstPresentation;
        }

        return firstPresentation + " +" + otherVisibilityCount;
    }

    public static String getFullVisibilityPresentation(Iterable<Entity> visibilityGroups, Iterable<Entity> visibilityUsers) {
        return IterableUtils.join(ListSequence.fromList(getVisibilityPresentationTitles(visibilityGroups, visibilityUsers)), ", ");
    }

    public static List<String> getVisibilityPresentationTitles(Iterable<Entity> visibilityGroups, Iterable<Entity> visibilityUsers) {
        // Group titles are plain names, and a group without a name gets the all-users group name.
        List<String> result = Sequence.fromIterable(QueryOperations.query(visibilityGroups, "UserGroup", new SortByProperty(null, "name", true))).select(new ISelector<Entity, String>() {
            public String select(final Entity it) {
                return PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
            }
        }).concat(Sequence.fromIterable(QueryOperations.query(visibilityUsers, "User", new SortByProperty(null, "login", true))).select(new ISelector<Entity, String>() {
            public String select(final Entity it) {
                // User titles take the form "fullName (login)", with "<no user>" replacing a
                // missing login.
                return PrimitiveAssociationSemantics.get(it, "fullName", String.class, null) + " (" + PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>") + ")";
            }
        })).toListSequence();

        // An empty result still yields one title, so callers never get an empty list.
        if (result.size() == 0) {
            ListSequence.fromList(result).addElement(UserGroupImpl.getAllUsersGroupNameInLocale());
        }
        return result;
    }

    public static String getElementPresentation(Entity userOrGroup) {
        // Groups show their raw name property; any other entity is rendered as a user in the
        // ME_VISIBLE_NAME style.
        if ("UserGroup".equals(userOrGroup.getType())) {
            return (String) userOrGroup.getProperty("name");
        } else {
            return UserFilterService.RenderStyle.ME_VISIBLE_NAME.render(userOrGroup);
        }
    }
}
