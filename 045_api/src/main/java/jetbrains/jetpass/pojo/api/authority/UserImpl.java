/*
 * Mutable data holder for a user account, adding login, profile, contacts, memberships,
 * credentials, licenses, ban state and timestamps on top of the fields inherited from
 * AuthorityHolderImpl. Every property is a plain field with a getter and setter that store and
 * return references as given, with no copying, validation or defaulting. Lists handed to a setter
 * therefore stay shared with the caller. The one-argument constructor is the only place that
 * derives one value from another: it passes the name through LoginUtils.fix to form the login and
 * keeps the raw name as the name. An instance built with the no-argument constructor has every
 * reference field null.
 */
package jetbrains.jetpass.pojo.api.authority;

import java.util.Calendar;
import java.util.List;

import jetbrains.jetpass.api.authority.EndUserAgreementConsent;
import jetbrains.jetpass.api.authority.Profile;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.SshPublicKey;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.VCSUserName;
import jetbrains.jetpass.api.authority.auth.ApprovedScope;
import jetbrains.jetpass.api.authority.auth.PermanentToken;
import jetbrains.jetpass.api.authority.auth.RefreshToken;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.Contact;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;

import org.jetbrains.annotations.Nullable;

public class UserImpl extends AuthorityHolderImpl implements User {
  private String myLogin;
  private Avatar myAvatar;
  private Profile myProfile;
  private List<Contact> myContacts;
  private List<UserGroup> myGroups;
  private List<ProjectTeam> myTeams;
  /**
   * Filled independently of myTeams; nothing in this class derives one list from the other, so
   * each must be set on its own.
   */
  private List<ProjectTeam> myTransitiveTeams;
  private List<UserDetails> myDetails;
  private List<VCSUserName> myVCSUserNames;
  private List<SshPublicKey> mySshPublicKeys;
  private List<LicenseSettings> myLicenses;
  private List<RefreshToken> myRefreshTokens;
  private List<ApprovedScope> myApprovedScopes;
  private List<PermanentToken> myPermanentTokens;
  /**
   * Boxed, so it stays null until setBanned is called, and isBanned then returns null rather than
   * false.
   */
  private Boolean myBanned;
  private String myBanReason;
  private List<String> myAliasIds;
  private Calendar myCreationTime;
  private Calendar myLastAccessTime;
  /**
   * Primitive, so a new instance reads as a non-guest (false) until setGuest is called.
   */
  private boolean myGuest;
  private List<Project> myFavoriteProjects;
  private EndUserAgreementConsent endUserAgreementConsent;
  private Calendar eraseTimestamp;

  /**
   * Leaves every reference field null and myGuest false; callers fill the object through the
   * setters.
   */
  public UserImpl() {
  }

  public UserImpl(String name) {
    // The login comes from LoginUtils.fix(name) while setName, which is inherited, keeps the
    // unaltered input, so the login and the name can differ.
    setLogin(LoginUtils.fix(name));
    setName(name);
  }

  /**
   * Delegates to getBanned and may return null; unboxing the result in a condition would throw
   * NullPointerException when the ban state was never set.
   */
  public Boolean isBanned() {
    return getBanned();
  }

  /**
   * Autoboxes the primitive myGuest, so unlike isBanned it never returns null.
   */
  public Boolean isGuest() {
    return getGuest();
  }

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String value) {
    myLogin = value;
  }

  public Avatar getAvatar() {
    return myAvatar;
  }

  public void setAvatar(Avatar value) {
    myAvatar = value;
  }

  public Profile getProfile() {
    return myProfile;
  }

  public void setProfile(Profile value) {
    myProfile = value;
  }

  @Override
  public List<Contact> getContacts() {
    return myContacts;
  }

  /**
   * Stores the caller's list itself rather than a copy, so later changes to that list show through
   * getContacts; every list setter here behaves the same way.
   */
  public void setContacts(List<Contact> value) {
    myContacts = value;
  }

  @Override
  public List<UserGroup> getGroups() {
    return myGroups;
  }

  public void setGroups(List<UserGroup> value) {
    myGroups = value;
  }

  @Override
  public List<ProjectTeam> getTeams() {
    return myTeams;
  }

  public void setTeams(List<ProjectTeam> value) {
    myTeams = value;
  }

  @Override
  public List<ProjectTeam> getTransitiveTeams() {
    return myTransitiveTeams;
  }

  public void setTransitiveTeams(List<ProjectTeam> value) {
    myTransitiveTeams = value;
  }

  @Override
  public List<UserDetails> getDetails() {
    return myDetails;
  }

  public void setDetails(List<UserDetails> value) {
    myDetails = value;
  }

  @Override
  public List<VCSUserName> getVCSUserNames() {
    return myVCSUserNames;
  }

  public void setVCSUserNames(List<VCSUserName> value) {
    myVCSUserNames = value;
  }

  @Override
  public List<SshPublicKey> getSshPublicKeys() {
    return mySshPublicKeys;
  }

  public void setSshPublicKeys(List<SshPublicKey> value) {
    mySshPublicKeys = value;
  }

  @Override
  public List<LicenseSettings> getLicenses() {
    return myLicenses;
  }

  public void setLicenses(List<LicenseSettings> value) {
    myLicenses = value;
  }

  @Override
  public List<RefreshToken> getRefreshTokens() {
    return myRefreshTokens;
  }

  public void setRefreshTokens(List<RefreshToken> value) {
    myRefreshTokens = value;
  }

  @Override
  public List<PermanentToken> getPermanentTokens() {
    return myPermanentTokens;
  }

  public void setPermanentTokens(List<PermanentToken> permanentTokens) {
    myPermanentTokens = permanentTokens;
  }

  @Override
  public List<ApprovedScope> getApprovedScopes() {
    return myApprovedScopes;
  }

  public void setApprovedScopes(List<ApprovedScope> value) {
    myApprovedScopes = value;
  }

  public Boolean getBanned() {
    return myBanned;
  }

  public void setBanned(Boolean value) {
    myBanned = value;
  }

  public String getBanReason() {
    return myBanReason;
  }

  public void setBanReason(String value) {
    myBanReason = value;
  }

  @Override
  public List<String> getAliasIds() {
    return myAliasIds;
  }

  public void setAliasIds(List<String> value) {
    myAliasIds = value;
  }

  public Calendar getCreationTime() {
    return myCreationTime;
  }

  public void setCreationTime(Calendar value) {
    myCreationTime = value;
  }

  public Calendar getLastAccessTime() {
    return myLastAccessTime;
  }

  public void setLastAccessTime(Calendar value) {
    myLastAccessTime = value;
  }

  public boolean getGuest() {
    return myGuest;
  }

  public void setGuest(boolean value) {
    myGuest = value;
  }

  @Override
  public List<Project> getFavoriteProjects() {
    return myFavoriteProjects;
  }

  public void setFavoriteProjects(List<Project> favoriteProjects) {
    this.myFavoriteProjects = favoriteProjects;
  }

  public EndUserAgreementConsent getEndUserAgreementConsent() {
    return endUserAgreementConsent;
  }

  public void setEndUserAgreementConsent(EndUserAgreementConsent endUserAgreementConsent) {
    this.endUserAgreementConsent = endUserAgreementConsent;
  }

  @Nullable
  public Calendar getEraseTimestamp() {
    return eraseTimestamp;
  }

  public void setEraseTimestamp(@Nullable Calendar eraseTimestamp) {
    this.eraseTimestamp = eraseTimestamp;
  }
}
