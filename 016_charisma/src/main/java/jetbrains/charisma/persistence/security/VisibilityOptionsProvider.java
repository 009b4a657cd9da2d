package jetbrains.charisma.persistence.security;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Provides sets of groups or groups and users available for user selection as visibleTo field value
 */
public interface VisibilityOptionsProvider {


    /**
     * visibleTo may be null. The overloads differ in whether the user is given as an entity or as
     * a Context.
     */
    Iterable<Entity> getSortedGroupsForVisibility(Entity userContext, @Nullable String visibleTo);

    Iterable<Entity> getSortedGroupsForVisibility(Context userContext, @Nullable String visibleTo);

    Iterable<Entity> getAllGroupsForVisibility(Context userContext);


    /**
     * This variant returns groups together with users, and takes the projects and the user
     * directly instead of a Context.
     */
    Iterable<Entity> getSortedGroupsAndUsersForVisibility(Iterable<Entity> forProjects, Entity forUser, String visibleTo);

    Iterable<Entity> getSortedGroupsAndUsersForVisibility(Context userContext, String visibleTo);
}
