/*
 * A named role with its key and description, a team-role flag and the permissions it contains.
 */
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.NamedItem;

public interface Role extends NamedItem {

    Boolean isTeamRole();

    String getKey();

    String getDescription();

    Iterable<? extends Permission> getPermissions();
}
