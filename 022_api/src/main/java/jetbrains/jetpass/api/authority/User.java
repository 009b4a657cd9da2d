/*
 * Describes a user account as a set of read-only getters on top of AuthorityHolder: login and
 * profile, group and team memberships, details, VCS names and SSH keys, licenses, approved scopes
 * and refresh and permanent tokens, ban and guest state, favorite projects, agreement consent, and
 * creation, last-access and erase times. Collections come back as wildcard Iterables, so an
 * implementation may return a collection of any subtype.
 */
package jetbrains.jetpass.api.authority;

import java.util.Calendar;

import jetbrains.jetpass.api.authority.auth.ApprovedScope;
import jetbrains.jetpass.api.authority.auth.PermanentToken;
import jetbrains.jetpass.api.authority.auth.RefreshToken;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.Contact;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.settings.LicenseSettings;

import org.jetbrains.annotations.Nullable;

public interface User extends AuthorityHolder {

    String getLogin();

    @Deprecated
    Avatar getAvatar();

    Profile getProfile();

    @Deprecated
    Iterable<? extends Contact> getContacts();

    Iterable<? extends UserGroup> getGroups();

    Iterable<? extends ProjectTeam> getTeams();

    Iterable<? extends ProjectTeam> getTransitiveTeams();

    Iterable<? extends UserDetails> getDetails();

    Iterable<? extends VCSUserName> getVCSUserNames();

    Iterable<? extends SshPublicKey> getSshPublicKeys();

    Iterable<? extends LicenseSettings> getLicenses();

    Iterable<? extends ApprovedScope> getApprovedScopes();

    Iterable<? extends RefreshToken> getRefreshTokens();

    Iterable<? extends PermanentToken> getPermanentTokens();

    /**
     * The return type is a boxed Boolean, so it can hold null; unboxing it straight into a boolean
     * would throw NullPointerException on a null result.
     */
    Boolean isBanned();

    Boolean isGuest();

    String getBanReason();

    Calendar getCreationTime();

    Calendar getLastAccessTime();

    Iterable<? extends Project> getFavoriteProjects();

    EndUserAgreementConsent getEndUserAgreementConsent();

    @Nullable
    Calendar getEraseTimestamp();

}
