package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.security.ProjectRole;

/**
 * A principal that can be granted roles: a user, a user group, a project team or a service.
 */
public interface AuthorityHolder extends NamedItem {
  /**
   * The roles granted to this principal, each in its project.
   */
  Iterable<? extends ProjectRole> getProjectRoles();
}
