package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.security.Project;

public interface UserGroup extends AuthorityHolder {

    Boolean isAutoJoin();

    /**
     * The same flag as {@link #isAutoJoin()}, under the getter name Kotlin callers read as {@code autoJoin}.
     */
    default Boolean getAutoJoin() {
        return isAutoJoin();
    }

    Boolean isAllUsers();

    String getDescription();

    String getIconUrl();

    UserGroup getParent();

    Iterable<? extends UserGroup> getSubgroups();

    Iterable<? extends ProjectTeam> getTeams();

    Iterable<? extends User> getOwnUsers();

    Iterable<? extends User> getUsers();

    Integer getUserCount();

    Project getProject();
}
