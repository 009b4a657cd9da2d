/*
 * Turns any User into a Jackson-bound object that a REST layer can write out as JSON, and Jackson
 * can also read one back through the annotated setters. The copy constructor handles linked data
 * in two ways. Scopes, details, projects, groups, licenses, tokens and teams become new objects
 * that carry only the source item's id. Avatar, contacts, consent, profile, SSH keys and VCS names
 * are each passed through their own JSON copy constructor. Scalars and Calendar values are
 * assigned by reference. Each getter and setter pair shares one @JsonProperty key, so
 * serialization and deserialization agree on names.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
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

/**
 * The JSON form of {@link User}.
 */
public class UserJSON extends AuthorityHolderJSON implements User {
    /**
     * Every field stays null until it is copied or set. A null list means the source gave no list,
     * which is different from an empty list.
     */
    private List<ApprovedScopeJSON> approvedScopes;
    private AvatarJSON avatar;
    private String banReason;
    private List<ContactJSON> contacts;
    /**
     * The three Calendar fields hold whatever object the source's getter returned, since no new
     * Calendar is made here.
     */
    private Calendar creationTime;
    private List<DetailsJSON> details;
    private EndUserAgreementConsentJSON endUserAgreementConsent;
    private Calendar eraseTimestamp;
    private List<ProjectJSON> favoriteProjects;
    private List<UserGroupJSON> groups;
    private Calendar lastAccessTime;
    private List<LicenseJSON> licenses;
    private String login;
    private List<PermanentTokenJSON> permanentTokens;
    private ProfileJSON profile;
    private List<RefreshTokenJSON> refreshTokens;
    private List<SshPublicKeyJSON> sshPublicKeys;
    private List<ProjectTeamJSON> teams;
    /**
     * Filled from getTransitiveTeams(), separately from teams; nothing here derives one list from
     * the other.
     */
    private List<ProjectTeamJSON> transitiveTeams;
    /**
     * The field name starts with a lower-case v, but the JSON key is set by the annotations on its
     * accessors.
     */
    private List<VcsUserNameJSON> vCSUserNames;
    private Boolean banned;
    private Boolean guest;

    /**
     * Jackson uses this no-argument constructor before it applies the setters.
     */
    public UserJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public UserJSON(User that) {
        // The fields declared in this class are set below.
        super(that);
        // Approved scopes are reduced to ids. A source holding scopes with ids s1 and s2 gives two
        // ApprovedScopeJSON objects with only setId called.
        if (that.getApprovedScopes() != null) {
            List<ApprovedScopeJSON> items = new ArrayList<>();
            for (ApprovedScope item : that.getApprovedScopes()) {
                ApprovedScopeJSON ref = new ApprovedScopeJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.approvedScopes = items;
        }
        // The avatar goes through AvatarJSON's copy constructor instead of being cut to an id.
        if (that.getAvatar() != null) {
            setAvatar(new AvatarJSON(that.getAvatar()));
        }
        this.banReason = that.getBanReason();
        // Unlike most lists here, each contact is wrapped by ContactJSON's copy constructor, so
        // its own fields are built by that class and not reduced to an id.
        if (that.getContacts() != null) {
            List<ContactJSON> items = new ArrayList<>();
            for (Contact item : that.getContacts()) {
                items.add(new ContactJSON(item));
            }
            this.contacts = items;
        }
        // The reference is copied as it is; a null source time stays null.
        this.creationTime = that.getCreationTime();
        // Details are reduced to ids the same way as scopes, giving one DetailsJSON per source
        // item.
        if (that.getDetails() != null) {
            List<DetailsJSON> items = new ArrayList<>();
            for (UserDetails item : that.getDetails()) {
                DetailsJSON ref = new DetailsJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.details = items;
        }
        // The consent is built through its JSON copy constructor only when the source has one;
        // otherwise the field stays null.
        if (that.getEndUserAgreementConsent() != null) {
            setEndUserAgreementConsent(new EndUserAgreementConsentJSON(that.getEndUserAgreementConsent()));
        }
        this.eraseTimestamp = that.getEraseTimestamp();
        // Each favorite project becomes a ProjectJSON holding only its id, so no project data
        // beyond the id is copied.
        if (that.getFavoriteProjects() != null) {
            List<ProjectJSON> items = new ArrayList<>();
            for (Project item : that.getFavoriteProjects()) {
                ProjectJSON ref = new ProjectJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.favoriteProjects = items;
        }
        // Each group becomes a UserGroupJSON with only its id set. This does not call
        // UserGroupJSON's copy constructor, so the group's own users are not copied back, and a
        // user and its groups never copy each other in a loop.
        if (that.getGroups() != null) {
            List<UserGroupJSON> items = new ArrayList<>();
            for (UserGroup item : that.getGroups()) {
                UserGroupJSON ref = new UserGroupJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.groups = items;
        }
        this.lastAccessTime = that.getLastAccessTime();
        // Each license becomes a LicenseJSON holding only its id; nothing else is read from the
        // LicenseSettings item.
        if (that.getLicenses() != null) {
            List<LicenseJSON> items = new ArrayList<>();
            for (LicenseSettings item : that.getLicenses()) {
                LicenseJSON ref = new LicenseJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.licenses = items;
        }
        this.login = that.getLogin();
        // Both token lists are reduced to ids, so only the token ids are read from the source
        // tokens and no other token field is copied.
        if (that.getPermanentTokens() != null) {
            List<PermanentTokenJSON> items = new ArrayList<>();
            for (PermanentToken item : that.getPermanentTokens()) {
                PermanentTokenJSON ref = new PermanentTokenJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.permanentTokens = items;
        }
        // The profile goes through its own copy constructor, and setProfile is used here instead
        // of a direct field assignment.
        if (that.getProfile() != null) {
            setProfile(new ProfileJSON(that.getProfile()));
        }
        if (that.getRefreshTokens() != null) {
            List<RefreshTokenJSON> items = new ArrayList<>();
            for (RefreshToken item : that.getRefreshTokens()) {
                RefreshTokenJSON ref = new RefreshTokenJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.refreshTokens = items;
        }
        // Each SSH key and each VCS user name is wrapped through its JSON copy constructor, not
        // reduced to an id.
        if (that.getSshPublicKeys() != null) {
            List<SshPublicKeyJSON> items = new ArrayList<>();
            for (SshPublicKey item : that.getSshPublicKeys()) {
                items.add(new SshPublicKeyJSON(item));
            }
            this.sshPublicKeys = items;
        }
        // teams and transitiveTeams are filled by two separate loops, each holding only ids.
        if (that.getTeams() != null) {
            List<ProjectTeamJSON> items = new ArrayList<>();
            for (ProjectTeam item : that.getTeams()) {
                ProjectTeamJSON ref = new ProjectTeamJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.teams = items;
        }
        if (that.getTransitiveTeams() != null) {
            List<ProjectTeamJSON> items = new ArrayList<>();
            for (ProjectTeam item : that.getTransitiveTeams()) {
                ProjectTeamJSON ref = new ProjectTeamJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.transitiveTeams = items;
        }
        if (that.getVCSUserNames() != null) {
            List<VcsUserNameJSON> items = new ArrayList<>();
            for (VCSUserName item : that.getVCSUserNames()) {
                items.add(new VcsUserNameJSON(item));
            }
            this.vCSUserNames = items;
        }
        // Both flags are boxed, so a null from the source stays null.
        this.banned = that.isBanned();
        this.guest = that.isGuest();
    }

    /**
     * This returns the live list, so changes made through it show up in this object.
     */
    @Override
    @JsonProperty("approvedScopes")
    public List<ApprovedScopeJSON> getApprovedScopes() {
        return approvedScopes;
    }

    @JsonProperty("approvedScopes")
    public void setApprovedScopes(List<ApprovedScopeJSON> approvedScopes) {
        this.approvedScopes = approvedScopes;
    }

    @Override
    @JsonProperty("avatar")
    public AvatarJSON getAvatar() {
        return avatar;
    }

    @JsonProperty("avatar")
    public void setAvatar(AvatarJSON avatar) {
        this.avatar = avatar;
    }

    @Override
    @JsonProperty("banReason")
    public String getBanReason() {
        return banReason;
    }

    @JsonProperty("banReason")
    public void setBanReason(String banReason) {
        this.banReason = banReason;
    }

    @Override
    @JsonProperty("contacts")
    public List<ContactJSON> getContacts() {
        return contacts;
    }

    @JsonProperty("contacts")
    public void setContacts(List<ContactJSON> contacts) {
        this.contacts = contacts;
    }

    @Override
    @JsonProperty("creationTime")
    public Calendar getCreationTime() {
        return creationTime;
    }

    @JsonProperty("creationTime")
    public void setCreationTime(Calendar creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    @JsonProperty("details")
    public List<DetailsJSON> getDetails() {
        return details;
    }

    @JsonProperty("details")
    public void setDetails(List<DetailsJSON> details) {
        this.details = details;
    }

    @Override
    @JsonProperty("endUserAgreementConsent")
    public EndUserAgreementConsentJSON getEndUserAgreementConsent() {
        return endUserAgreementConsent;
    }

    @JsonProperty("endUserAgreementConsent")
    public void setEndUserAgreementConsent(EndUserAgreementConsentJSON endUserAgreementConsent) {
        this.endUserAgreementConsent = endUserAgreementConsent;
    }

    @Override
    @JsonProperty("eraseTimestamp")
    public Calendar getEraseTimestamp() {
        return eraseTimestamp;
    }

    @JsonProperty("eraseTimestamp")
    public void setEraseTimestamp(Calendar eraseTimestamp) {
        this.eraseTimestamp = eraseTimestamp;
    }

    @Override
    @JsonProperty("favoriteProjects")
    public List<ProjectJSON> getFavoriteProjects() {
        return favoriteProjects;
    }

    @JsonProperty("favoriteProjects")
    public void setFavoriteProjects(List<ProjectJSON> favoriteProjects) {
        this.favoriteProjects = favoriteProjects;
    }

    @Override
    @JsonProperty("groups")
    public List<UserGroupJSON> getGroups() {
        return groups;
    }

    @JsonProperty("groups")
    public void setGroups(List<UserGroupJSON> groups) {
        this.groups = groups;
    }

    @Override
    @JsonProperty("lastAccessTime")
    public Calendar getLastAccessTime() {
        return lastAccessTime;
    }

    @JsonProperty("lastAccessTime")
    public void setLastAccessTime(Calendar lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    @Override
    @JsonProperty("licenses")
    public List<LicenseJSON> getLicenses() {
        return licenses;
    }

    @JsonProperty("licenses")
    public void setLicenses(List<LicenseJSON> licenses) {
        this.licenses = licenses;
    }

    @Override
    @JsonProperty("login")
    public String getLogin() {
        return login;
    }

    @JsonProperty("login")
    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    @JsonProperty("permanentTokens")
    public List<PermanentTokenJSON> getPermanentTokens() {
        return permanentTokens;
    }

    @JsonProperty("permanentTokens")
    public void setPermanentTokens(List<PermanentTokenJSON> permanentTokens) {
        this.permanentTokens = permanentTokens;
    }

    @Override
    @JsonProperty("profile")
    public ProfileJSON getProfile() {
        return profile;
    }

    @JsonProperty("profile")
    public void setProfile(ProfileJSON profile) {
        this.profile = profile;
    }

    @Override
    @JsonProperty("refreshTokens")
    public List<RefreshTokenJSON> getRefreshTokens() {
        return refreshTokens;
    }

    @JsonProperty("refreshTokens")
    public void setRefreshTokens(List<RefreshTokenJSON> refreshTokens) {
        this.refreshTokens = refreshTokens;
    }

    @Override
    @JsonProperty("sshPublicKeys")
    public List<SshPublicKeyJSON> getSshPublicKeys() {
        return sshPublicKeys;
    }

    @JsonProperty("sshPublicKeys")
    public void setSshPublicKeys(List<SshPublicKeyJSON> sshPublicKeys) {
        this.sshPublicKeys = sshPublicKeys;
    }

    @Override
    @JsonProperty("teams")
    public List<ProjectTeamJSON> getTeams() {
        return teams;
    }

    @JsonProperty("teams")
    public void setTeams(List<ProjectTeamJSON> teams) {
        this.teams = teams;
    }

    @Override
    @JsonProperty("transitiveTeams")
    public List<ProjectTeamJSON> getTransitiveTeams() {
        return transitiveTeams;
    }

    @JsonProperty("transitiveTeams")
    public void setTransitiveTeams(List<ProjectTeamJSON> transitiveTeams) {
        this.transitiveTeams = transitiveTeams;
    }

    /**
     * The key uses upper-case "VCSUserNames" even though the field is named vCSUserNames, and the
     * getter and setter annotations keep it the same both ways.
     */
    @Override
    @JsonProperty("VCSUserNames")
    public List<VcsUserNameJSON> getVCSUserNames() {
        return vCSUserNames;
    }

    @JsonProperty("VCSUserNames")
    public void setVCSUserNames(List<VcsUserNameJSON> vCSUserNames) {
        this.vCSUserNames = vCSUserNames;
    }

    /**
     * This may return null, so callers that unbox it to boolean must check for null first.
     */
    @Override
    @JsonProperty("banned")
    public Boolean isBanned() {
        return banned;
    }

    @JsonProperty("banned")
    public void setBanned(Boolean banned) {
        this.banned = banned;
    }

    @Override
    @JsonProperty("guest")
    public Boolean isGuest() {
        return guest;
    }

    @JsonProperty("guest")
    public void setGuest(Boolean guest) {
        this.guest = guest;
    }

}
