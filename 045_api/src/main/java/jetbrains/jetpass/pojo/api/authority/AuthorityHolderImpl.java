/*
 * Adds a project-role list to the named id item through a plain getter and setter, with no checks.
 */
package jetbrains.jetpass.pojo.api.authority;

import java.util.List;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

/**
 * Common base of the principals: users, groups and services.
 */
public abstract class AuthorityHolderImpl extends NamedItemImpl implements AuthorityHolder {
  /**
   * Null until set; the setter keeps the given list itself, not a copy, so later changes to it
   * show through the getter.
   */
  private List<ProjectRole> projectRoles;

  public AuthorityHolderImpl() {
  }

  public AuthorityHolderImpl(String name) {
    super(name);
  }

  public List<ProjectRole> getProjectRoles() {
    return projectRoles;
  }

  public void setProjectRoles(List<ProjectRole> value) {
    this.projectRoles = value;
  }
}
