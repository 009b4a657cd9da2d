/*
 * Mutable data holder for a dashboard: an id from IdItemImpl plus name, owner, data string, access
 * string, permissions list, favorite flag and ordinal. Each value is stored by a plain setter
 * without checks or copies.
 */
package jetbrains.jetpass.pojo.api.dashboard;

import java.util.List;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.dashboard.Dashboard;
import jetbrains.jetpass.api.dashboard.DashboardPermission;
import jetbrains.jetpass.pojo.api.IdItemImpl;

public class DashboardImpl extends IdItemImpl implements Dashboard {
  private String myName;
  private User myOwner;
  /**
   * Opaque string; this class neither parses nor validates its contents.
   */
  private String myData;
  private List<DashboardPermission> myPermissions;
  private String myAccess;
  /**
   * Boxed like myOrdinal, so isFavorite returns null until setFavorite is called.
   */
  private Boolean myFavorite;
  private Integer myOrdinal;

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public User getOwner() {
    return myOwner;
  }

  public void setOwner(User value) {
    myOwner = value;
  }

  public String getData() {
    return myData;
  }

  public void setData(String value) {
    myData = value;
  }

  @Override
  public List<DashboardPermission> getPermissions() {
    return myPermissions;
  }

  public void setPermissions(List<DashboardPermission> value) {
    myPermissions = value;
  }

  public String getAccess() {
    return myAccess;
  }

  public void setAccess(String myAccess) {
    this.myAccess = myAccess;
  }

  public Boolean isFavorite() {
    return myFavorite;
  }

  public void setFavorite(Boolean myFavorite) {
    this.myFavorite = myFavorite;
  }

  public Integer getOrdinal() {
    return myOrdinal;
  }

  public void setOrdinal(Integer ordinal) {
    this.myOrdinal = ordinal;
  }
}
