package jetbrains.jetpass.pojo.api;

import java.util.Calendar;
import java.util.List;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.UntrustedRedirectURI;
import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.pojo.api.authority.AuthorityHolderImpl;

/**
 * Mutable bean describing a service. Every field is null until set. List getters return the stored
 * list itself, so changes made through them change this object.
 */
public class ServiceImpl extends AuthorityHolderImpl implements Service {

  // Fields

  private String myKey;
  private String myApplicationName;
  private String myVersion;
  private String myVendor;
  /**
   * Calendar is mutable and stored by reference. Changing the passed instance later also changes
   * this release date.
   */
  private Calendar myReleaseDate;
  private String myHomeUrl;
  private List<String> myBaseUrls;
  private String myUserUriPattern;
  private String myGroupUriPattern;
  private List<String> myRedirectUris;
  private List<UntrustedRedirectURI> myUntrustedRedirectUris;
  /**
   * Kept as a plain string and returned by getSecret unchanged; this class applies no masking.
   */
  private String mySecret;
  private String myIconUrl;
  private List<Resource> myResources;
  private List<Permission> myPermissions;
  private List<Role> myDefaultRoles;
  private List<UserGroup> myHeaderVisibleGroups;
  private List<AuthorityHolder> myViewers;
  private LicenseSettings myLicenseSettings;
  /**
   * Boxed, so it is null when unset. Callers of isTrusted and isVerified get null, not false, in
   * that case.
   */
  private Boolean myTrusted;

  // Constructors

  public ServiceImpl() {
  }

  // Getters and setters

  /**
   * is the Service verified; same as trusted
   *
   */
  public Boolean isVerified() {
    // Reads the same trusted flag as isTrusted; the two never differ.
    return getTrusted();
  }

  /**
   * is the Service trusted
   *
   */
  public Boolean isTrusted() {
    return getTrusted();
  }

  /**
   * Service key
   *
   */
  public String getKey() {
    return myKey;
  }

  /**
   * Service key
   *
   */
  public void setKey(String value) {
    myKey = value;
  }

  /**
   * Service name
   *
   */
  public String getApplicationName() {
    return myApplicationName;
  }

  /**
   * Service name
   *
   */
  public void setApplicationName(String value) {
    myApplicationName = value;
  }

  /**
   * Service version
   *
   */
  public String getVersion() {
    return myVersion;
  }

  /**
   * Service version
   *
   */
  public void setVersion(String value) {
    myVersion = value;
  }

  /**
   * Service vendor
   *
   */
  public String getVendor() {
    return myVendor;
  }

  /**
   * Service vendor
   *
   */
  public void setVendor(String value) {
    myVendor = value;
  }

  /**
   * Service release date
   *
   */
  public Calendar getReleaseDate() {
    return myReleaseDate;
  }

  /**
   * Service release date
   *
   */
  public void setReleaseDate(Calendar value) {
    myReleaseDate = value;
  }

  /**
   * Service home URL
   *
   */
  public String getHomeUrl() {
    return myHomeUrl;
  }

  /**
   * Service home URL
   *
   */
  public void setHomeUrl(String value) {
    myHomeUrl = value;
  }

  /**
   * Base urls of the Service.
   *
   */
  @Override
  public List<String> getBaseUrls() {
    return myBaseUrls;
  }

  /**
   * Base urls of the Service.
   *
   */
  public void setBaseUrls(List<String> value) {
    // Stores the caller's list by reference, so later changes to that list show through
    // getBaseUrls.
    myBaseUrls = value;
  }

  /**
   * A view pattern for 'user' page
   *
   */
  public String getUserUriPattern() {
    return myUserUriPattern;
  }

  /**
   * A view pattern for 'user' page
   *
   */
  public void setUserUriPattern(String value) {
    myUserUriPattern = value;
  }

  /**
   * A view pattern for 'group' page
   *
   */
  public String getGroupUriPattern() {
    return myGroupUriPattern;
  }

  /**
   * A view pattern for 'group' page
   *
   */
  public void setGroupUriPattern(String value) {
    myGroupUriPattern = value;
  }

  /**
   * The Service authorization callback URLs.
   *
   */
  @Override
  public List<String> getRedirectUris() {
    return myRedirectUris;
  }

  /**
   * The Service authorization callback URLs.
   *
   */
  public void setRedirectUris(List<String> value) {
    myRedirectUris = value;
  }

  /**
   * the list of untrusted redirect uris
   *
   */
  @Override
  public List<UntrustedRedirectURI> getUntrustedRedirectUris() {
    return myUntrustedRedirectUris;
  }

  /**
   * @param value list of untrusted redirectURIs
   */
  public void setUntrustedRedirectUris(List<UntrustedRedirectURI> value) {
    // Replaces the whole list reference; entries already recorded are not merged with the new
    // ones.
    myUntrustedRedirectUris = value;
  }

  /**
   * A secret phrase the Client application can use to perform the Service authorization.
   *
   */
  public String getSecret() {
    return mySecret;
  }

  /**
   * A secret phrase the Client application can use to perform the Service authorization.
   *
   */
  public void setSecret(String value) {
    mySecret = value;
  }

  /**
   * Service icon reference
   *
   */
  public String getIconUrl() {
    return myIconUrl;
  }

  /**
   * Service icon reference
   *
   */
  public void setIconUrl(String value) {
    myIconUrl = value;
  }

  /**
   * List of service resources
   *
   */
  @Override
  public List<Resource> getResources() {
    return myResources;
  }

  /**
   * List of service resources
   *
   */
  public void setResources(List<Resource> value) {
    myResources = value;
  }

  /**
   * List of service permissions
   *
   */
  @Override
  public List<Permission> getPermissions() {
    return myPermissions;
  }

  /**
   * List of service permissions
   *
   */
  public void setPermissions(List<Permission> value) {
    myPermissions = value;
  }

  /**
   * List of service default roles
   *
   */
  @Override
  public List<Role> getDefaultRoles() {
    return myDefaultRoles;
  }

  /**
   * List of service default roles
   *
   */
  public void setDefaultRoles(List<Role> value) {
    myDefaultRoles = value;
  }

  /**
   * List of UserGroups which are marked as Header-visible
   *
   */
  @Override
  public List<UserGroup> getHeaderVisibleGroups() {
    return myHeaderVisibleGroups;
  }

  /**
   * List of UserGroups which are marked as Header-visible
   *
   */
  public void setHeaderVisibleGroups(List<UserGroup> value) {
    myHeaderVisibleGroups = value;
  }

  /**
   * The License Settings
   *
   */
  public LicenseSettings getLicenseSettings() {
    return myLicenseSettings;
  }

  /**
   * The License Settings
   *
   */
  public void setLicenseSettings(LicenseSettings value) {
    myLicenseSettings = value;
  }

  /**
   * is the Service trusted
   *
   */
  public Boolean getTrusted() {
    return myTrusted;
  }

  /**
   * is the Service trusted
   *
   */
  public void setTrusted(Boolean value) {
    myTrusted = value;
  }

  /**
   * List of users/groups that can view this Services
   *
   */
  @Override
  public List<AuthorityHolder> getViewers() {
    return myViewers;
  }

  /**
   * List of users/groups that can view this Services
   *
   */
  public void setViewers(List<AuthorityHolder> value) {
    myViewers = value;
  }

}
