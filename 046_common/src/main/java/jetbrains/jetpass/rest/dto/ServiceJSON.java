/*
 * Carries a service's names, URLs, patterns, key, secret, dates and flags, together with its links
 * to roles, groups, license settings, permissions, resources and viewers, as a Jackson-mapped bean
 * that extends AuthorityHolderJSON and implements Service. The copy constructor first lets the
 * superclass copy its part. It then copies scalar values as they are, rebuilds the string lists,
 * copies untrusted redirect records in full and replaces every linked entity with a fresh object
 * that holds only its id. Jackson reads and writes the same fields through the annotated getters
 * and setters, which store and return references without copying.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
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

/**
 * The JSON form of {@link Service}.
 */
public class ServiceJSON extends AuthorityHolderJSON implements Service {
    private String applicationName;
    private List<String> baseUrls;
    /**
     * After a copy, the default roles are RoleJSON references that carry only ids.
     */
    private List<RoleJSON> defaultRoles;
    private String groupUriPattern;
    private List<UserGroupJSON> headerVisibleGroups;
    private String homeUrl;
    private String iconUrl;
    private String key;
    /**
     * After a copy, this is a LicenseJSON holding only the source license's id.
     */
    private LicenseJSON licenseSettings;
    private List<PermissionJSON> permissions;
    private List<String> redirectUris;
    private Calendar releaseDate;
    private List<ResourceJSON> resources;
    private String secret;
    private List<UntrustedRedirectURIJSON> untrustedRedirectUris;
    private String userUriPattern;
    private String vendor;
    private String version;
    /**
     * Typed as the base AuthorityHolderJSON, so a copy keeps each viewer's id but not its concrete
     * type.
     */
    private List<AuthorityHolderJSON> viewers;
    /**
     * Boxed flags: null means the source gave no value, which is distinct from false.
     */
    private Boolean trusted;
    private Boolean verified;

    public ServiceJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public ServiceJSON(Service that) {
        // Java requires this call to come first; it fills the fields inherited from
        // AuthorityHolderJSON before the Service-specific ones below.
        super(that);
        this.applicationName = that.getApplicationName();
        if (that.getBaseUrls() != null) {
            List<String> items = new ArrayList<>();
            for (String item : that.getBaseUrls()) {
                items.add(item);
            }
            this.baseUrls = items;
        }
        // For example, default roles with ids "r1" and "r2" become two RoleJSON objects holding
        // only those ids, so the roles' names, keys and permissions are not carried.
        // Header-visible groups, permissions, resources and viewers below follow the same id-only
        // pattern.
        if (that.getDefaultRoles() != null) {
            List<RoleJSON> items = new ArrayList<>();
            for (Role item : that.getDefaultRoles()) {
                RoleJSON ref = new RoleJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.defaultRoles = items;
        }
        this.groupUriPattern = that.getGroupUriPattern();
        // Each group becomes a UserGroupJSON carrying only its id; a null entry in the source list
        // throws NullPointerException at getId.
        if (that.getHeaderVisibleGroups() != null) {
            List<UserGroupJSON> items = new ArrayList<>();
            for (UserGroup item : that.getHeaderVisibleGroups()) {
                UserGroupJSON ref = new UserGroupJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.headerVisibleGroups = items;
        }
        this.homeUrl = that.getHomeUrl();
        this.iconUrl = that.getIconUrl();
        this.key = that.getKey();
        // A missing license leaves the field null; otherwise the copy gets a LicenseJSON with just
        // the id. The value is stored through setLicenseSettings, so an override of that setter in
        // a subclass would run during construction.
        if (that.getLicenseSettings() != null) {
            LicenseJSON ref = new LicenseJSON();
            ref.setId(that.getLicenseSettings().getId());
            setLicenseSettings(ref);
        }
        if (that.getPermissions() != null) {
            List<PermissionJSON> items = new ArrayList<>();
            for (Permission item : that.getPermissions()) {
                PermissionJSON ref = new PermissionJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.permissions = items;
        }
        // Redirect URIs are plain strings, copied one by one into a new list in their original
        // order.
        if (that.getRedirectUris() != null) {
            List<String> items = new ArrayList<>();
            for (String item : that.getRedirectUris()) {
                items.add(item);
            }
            this.redirectUris = items;
        }
        // Stores whatever Calendar getReleaseDate returns without cloning it, so later changes to
        // that Calendar object also change this service's release date.
        this.releaseDate = that.getReleaseDate();
        // Each resource becomes a ResourceJSON holding only its id, so the resources' keys, names,
        // aliases and service links are not carried.
        if (that.getResources() != null) {
            List<ResourceJSON> items = new ArrayList<>();
            for (Resource item : that.getResources()) {
                ResourceJSON ref = new ResourceJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.resources = items;
        }
        this.secret = that.getSecret();
        // Unlike the linked entities, each untrusted redirect record is copied whole through
        // UntrustedRedirectURIJSON, which keeps its URI, the time of the attempt and where it came
        // from.
        if (that.getUntrustedRedirectUris() != null) {
            List<UntrustedRedirectURIJSON> items = new ArrayList<>();
            for (UntrustedRedirectURI item : that.getUntrustedRedirectUris()) {
                items.add(new UntrustedRedirectURIJSON(item));
            }
            this.untrustedRedirectUris = items;
        }
        this.userUriPattern = that.getUserUriPattern();
        this.vendor = that.getVendor();
        this.version = that.getVersion();
        if (that.getViewers() != null) {
            List<AuthorityHolderJSON> items = new ArrayList<>();
            // Each viewer becomes a plain AuthorityHolderJSON whatever concrete AuthorityHolder
            // type the source item has, so only the id survives.
            for (AuthorityHolder item : that.getViewers()) {
                AuthorityHolderJSON ref = new AuthorityHolderJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.viewers = items;
        }
        this.trusted = that.isTrusted();
        this.verified = that.isVerified();
    }

    @Override
    @JsonProperty("applicationName")
    public String getApplicationName() {
        return applicationName;
    }

    @JsonProperty("applicationName")
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    @JsonProperty("baseUrls")
    public List<String> getBaseUrls() {
        // Returns the stored list itself, so changes made through it show up in this service.
        return baseUrls;
    }

    @JsonProperty("baseUrls")
    public void setBaseUrls(List<String> baseUrls) {
        this.baseUrls = baseUrls;
    }

    @Override
    @JsonProperty("defaultRoles")
    public List<RoleJSON> getDefaultRoles() {
        return defaultRoles;
    }

    @JsonProperty("defaultRoles")
    public void setDefaultRoles(List<RoleJSON> defaultRoles) {
        this.defaultRoles = defaultRoles;
    }

    @Override
    @JsonProperty("groupUriPattern")
    public String getGroupUriPattern() {
        return groupUriPattern;
    }

    @JsonProperty("groupUriPattern")
    public void setGroupUriPattern(String groupUriPattern) {
        this.groupUriPattern = groupUriPattern;
    }

    @Override
    @JsonProperty("headerVisibleGroups")
    public List<UserGroupJSON> getHeaderVisibleGroups() {
        return headerVisibleGroups;
    }

    @JsonProperty("headerVisibleGroups")
    public void setHeaderVisibleGroups(List<UserGroupJSON> headerVisibleGroups) {
        this.headerVisibleGroups = headerVisibleGroups;
    }

    @Override
    @JsonProperty("homeUrl")
    public String getHomeUrl() {
        return homeUrl;
    }

    @JsonProperty("homeUrl")
    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    @Override
    @JsonProperty("iconUrl")
    public String getIconUrl() {
        return iconUrl;
    }

    @JsonProperty("iconUrl")
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    @JsonProperty("licenseSettings")
    public LicenseJSON getLicenseSettings() {
        return licenseSettings;
    }

    @JsonProperty("licenseSettings")
    public void setLicenseSettings(LicenseJSON licenseSettings) {
        this.licenseSettings = licenseSettings;
    }

    @Override
    @JsonProperty("permissions")
    public List<PermissionJSON> getPermissions() {
        return permissions;
    }

    @JsonProperty("permissions")
    public void setPermissions(List<PermissionJSON> permissions) {
        this.permissions = permissions;
    }

    @Override
    @JsonProperty("redirectUris")
    public List<String> getRedirectUris() {
        return redirectUris;
    }

    @JsonProperty("redirectUris")
    public void setRedirectUris(List<String> redirectUris) {
        this.redirectUris = redirectUris;
    }

    @Override
    @JsonProperty("releaseDate")
    public Calendar getReleaseDate() {
        return releaseDate;
    }

    @JsonProperty("releaseDate")
    public void setReleaseDate(Calendar releaseDate) {
        this.releaseDate = releaseDate;
    }

    @Override
    @JsonProperty("resources")
    public List<ResourceJSON> getResources() {
        return resources;
    }

    @JsonProperty("resources")
    public void setResources(List<ResourceJSON> resources) {
        this.resources = resources;
    }

    @Override
    @JsonProperty("secret")
    public String getSecret() {
        // Exposed to Jackson under the "secret" property, the same as the other fields.
        return secret;
    }

    @JsonProperty("secret")
    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    @JsonProperty("untrustedRedirectUris")
    public List<UntrustedRedirectURIJSON> getUntrustedRedirectUris() {
        return untrustedRedirectUris;
    }

    @JsonProperty("untrustedRedirectUris")
    public void setUntrustedRedirectUris(List<UntrustedRedirectURIJSON> untrustedRedirectUris) {
        this.untrustedRedirectUris = untrustedRedirectUris;
    }

    @Override
    @JsonProperty("userUriPattern")
    public String getUserUriPattern() {
        return userUriPattern;
    }

    @JsonProperty("userUriPattern")
    public void setUserUriPattern(String userUriPattern) {
        this.userUriPattern = userUriPattern;
    }

    @Override
    @JsonProperty("vendor")
    public String getVendor() {
        return vendor;
    }

    @JsonProperty("vendor")
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    @JsonProperty("viewers")
    public List<AuthorityHolderJSON> getViewers() {
        return viewers;
    }

    @JsonProperty("viewers")
    public void setViewers(List<AuthorityHolderJSON> viewers) {
        this.viewers = viewers;
    }

    @Override
    @JsonProperty("trusted")
    public Boolean isTrusted() {
        // Callers that unbox this value get a NullPointerException when no flag was set; the same
        // holds for isVerified.
        return trusted;
    }

    @JsonProperty("trusted")
    public void setTrusted(Boolean trusted) {
        this.trusted = trusted;
    }

    @Override
    @JsonProperty("verified")
    public Boolean isVerified() {
        return verified;
    }

    @JsonProperty("verified")
    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

}
