/*
 * Mutable data holder describing a project: identity, description, icon data, flags, related
 * resources and roles, owner, team and a dashboard value. Both constructors leave most fields
 * null, and values arrive through the setters. Getters return the stored reference itself, so a
 * list obtained from a getter and then changed by the caller changes what this object reports.
 * Flags use Boolean wrappers, so each has three states: true, false and unset (null).
 */
package jetbrains.jetpass.pojo.api.security;

import java.util.Calendar;
import java.util.List;

import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class ProjectImpl extends NamedItemImpl implements Project {
  private String key;
  private String description;
  private Calendar creationTime;
  private String iconUrl;
  private String icon;
  /**
   * Boolean wrappers rather than primitives, so null means "not set"; unboxing one of these into a
   * plain boolean throws NullPointerException while it is null.
   */
  private Boolean defaultIcon;
  private Boolean archived;
  private List<String> aliasIds;
  private List<Resource> resources;
  private List<ProjectRole> projectRoles;
  /**
   * Kept apart from projectRoles; nothing in this class derives one list from the other, so a
   * caller must set each of them.
   */
  private List<ProjectRole> transitiveProjectRoles;
  private User owner;
  private ProjectTeam team;
  private Boolean myFavorite;
  private Boolean global;
  private String dashboard;

  /**
   * Leaves every field, including the name held by the parent, at null until setters are called.
   */
  public ProjectImpl() {}

  /**
   * The name goes to the parent constructor and the key is stored through setKey, so an override
   * of setKey in a subclass already runs during construction.
   */
  public ProjectImpl(String key, String name) {
    super(name);
    setKey(key);
  }

  /**
   * Delegates to getArchived, so both accessors report the same value, null included.
   */
  public Boolean isArchived() {
    return getArchived();
  }

  public String getKey() {
    return key;
  }

  public void setKey(String value) {
    this.key = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    this.description = value;
  }

  public Calendar getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Calendar value) {
    this.creationTime = value;
  }


  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String value) {
    this.iconUrl = value;
  }

  /**
   * Returns the wrapper as stored; callers that test it directly in an if must handle null first.
   */
  public Boolean isDefaultIcon() {
    return defaultIcon;
  }

  public void setDefaultIcon(Boolean defaultIcon) {
    this.defaultIcon = defaultIcon;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public Boolean getArchived() {
    return archived;
  }

  public void setArchived(Boolean value) {
    this.archived = value;
  }

  @Override
  public List<String> getAliasIds() {
    return aliasIds;
  }

  /**
   * Stores the caller's list by reference with no copy and no null or duplicate check; the same
   * holds for the other list setters below.
   */
  public void setAliasIds(List<String> value) {
    this.aliasIds = value;
  }

  @Override
  public List<Resource> getResources() {
    return resources;
  }

  public void setResources(List<Resource> value) {
    this.resources = value;
  }

  @Override
  public List<ProjectRole> getProjectRoles() {
    return projectRoles;
  }

  public void setProjectRoles(List<ProjectRole> value) {
    this.projectRoles = value;
  }

  @Override
  public List<ProjectRole> getTransitiveProjectRoles() {
    return transitiveProjectRoles;
  }

  public void setTransitiveProjectRoles(List<ProjectRole> value) {
    this.transitiveProjectRoles = value;
  }

  public User getOwner() {
    return owner;
  }

  public void setOwner(User value) {
    this.owner = value;
  }

  public ProjectTeam getTeam() {
    return team;
  }

  public void setTeam(ProjectTeam value) {
    this.team = value;
  }

  public Boolean isMyFavorite() {
    return myFavorite;
  }

  public void setMyFavorite(Boolean myFavorite) {
    this.myFavorite = myFavorite;
  }

  public Boolean isGlobal() {
    return global;
  }

  /**
   * Writes the field behind isGlobal; the parameter name shadows nothing, so no this qualifier is
   * needed.
   */
  public void setGlobal(Boolean isGlobal) {
    global = isGlobal;
  }

  public String getDashboard() {
    return dashboard;
  }

  public void setDashboard(String dashboard) {
    this.dashboard = dashboard;
  }
}
