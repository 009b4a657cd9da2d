/*
 * Mutable link between a project, a role and an authority holder that owns the assignment, built
 * on an id-carrying base class. The two-argument constructor fills project and role through the
 * setters and leaves owner null until setOwner is called.
 */
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.pojo.api.IdItemImpl;

public class ProjectRoleImpl extends IdItemImpl implements ProjectRole {
  private Project myProject;
  private Role myRole;
  private AuthorityHolder myOwner;

  public ProjectRoleImpl() {
    super();
  }

  /**
   * Goes through setProject and setRole rather than assigning the fields directly, so an override
   * of either setter in a subclass also applies here.
   */
  public ProjectRoleImpl(final Project project, final Role role) {
    super();
    this.setProject(project);
    this.setRole(role);
  }


  public Project getProject() {
    return myProject;
  }

  public void setProject(final Project value) {
    myProject = value;
  }

  public Role getRole() {
    return myRole;
  }

  public void setRole(final Role value) {
    myRole = value;
  }

  public AuthorityHolder getOwner() {
    return myOwner;
  }

  public void setOwner(final AuthorityHolder value) {
    myOwner = value;
  }
}
