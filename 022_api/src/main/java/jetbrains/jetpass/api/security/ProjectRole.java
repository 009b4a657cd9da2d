/*
 * Links a project, a role and the authority holder that owns that role in the project.
 */
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.AuthorityHolder;

public interface ProjectRole extends IdItem {

    Project getProject();

    Role getRole();

    AuthorityHolder getOwner();
}
