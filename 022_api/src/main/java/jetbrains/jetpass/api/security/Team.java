/*
 * A team is one role with the users and groups that hold it, plus separate totals of users and of
 * groups.
 */
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;

public interface Team {

    Role getRole();

    Iterable<? extends User> getUsers();

    Iterable<? extends UserGroup> getGroups();

    Integer getUsersTotal();

    Integer getGroupsTotal();
}
