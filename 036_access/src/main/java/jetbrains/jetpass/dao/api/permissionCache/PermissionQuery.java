package jetbrains.jetpass.dao.api.permissionCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A question about the rights of one principal, narrowed step by step: in a project, with a
 * permission or a role. The answer reflects the narrowing done so far.
 */
public interface PermissionQuery {
  /**
   * Narrows the question to one project.
   */
  @NotNull
  PermissionQuery toProject(@Nullable String projectId);

  /**
   * Narrows the question to one permission.
   */
  @NotNull
  PermissionQuery withPermission(@Nullable String permissionId);

  /**
   * Narrows the question to one role: the principal has it (in the project, if one is given).
   */
  @NotNull
  PermissionQuery withRole(@Nullable String roleId);

  /**
   * True if the principal has what is asked, in the project or (without a project) anywhere.
   */
  boolean canAccess();

  /**
   * True if the principal has what is asked in the global project, so in every project.
   */
  boolean canAccessGlobal();

  /**
   * The ids of the projects the principal has what is asked in.
   */
  @NotNull
  Iterable<String> getAccessibleProjects();
}
