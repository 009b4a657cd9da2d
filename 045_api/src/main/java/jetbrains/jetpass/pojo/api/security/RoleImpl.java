/*
 * Mutable data holder for a role: key, description, permissions and alias ids, with the name kept
 * by the parent class. The team-role accessors are fixed: the getter reports false and the setter
 * discards its argument.
 */
package jetbrains.jetpass.pojo.api.security;

import java.util.List;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class RoleImpl extends NamedItemImpl implements Role {
  private String myKey;
  private String myDescription;
  private List<Permission> myPermissions;
  private List<String> myAliasIds;

  public RoleImpl() {
    super();
  }

  /**
   * Uses the key as the name as well; new RoleImpl("admin") gives name "admin" and key "admin". A
   * later setKey changes only the key, so the two can then drift apart.
   */
  public RoleImpl(final String key) {
    super(key);
    this.myKey = key;
  }

  /**
   * Chains to the one-argument constructor first, so key and name are set before the permissions
   * list is stored by reference.
   */
  public RoleImpl(final String key, final List<Permission> permissions) {
    this(key);
    this.setPermissions(permissions);
  }

  /**
   * Delegates to getTeamRole, so it reports false whatever was passed to setTeamRole.
   */
  public Boolean isTeamRole() {
    return getTeamRole();
  }

  public String getKey() {
    return myKey;
  }

  public void setKey(final String value) {
    myKey = value;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(final String value) {
    myDescription = value;
  }

  @Override
  public List<Permission> getPermissions() {
    return myPermissions;
  }

  public void setPermissions(final List<Permission> value) {
    myPermissions = value;
  }

  @Override
  public List<String> getAliasIds() {
    return myAliasIds;
  }

  public void setAliasIds(final List<String> value) {
    myAliasIds = value;
  }

  /**
   * Returns a constant false; no field backs this value.
   */
  @Deprecated
  public Boolean getTeamRole() {
    return false;
  }

  /**
   * Accepts and discards the value, so a later getTeamRole is unaffected by it.
   */
  @Deprecated
  public void setTeamRole(final Boolean value) {
  }
}
