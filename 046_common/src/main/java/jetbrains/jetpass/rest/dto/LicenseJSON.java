/*
 * Carries license settings between the API interface and JSON, and inherits the common settings
 * fields from SettingsJSON. The copy constructor sets each field from a LicenseSettings source.
 * Plain values and the LicenseInfo object are assigned directly. The service, the auto-join groups
 * and the users become new objects holding only the source's ids. Jackson reads JSON through the
 * no-argument constructor and the annotated setters, and writes it through the annotated getters,
 * using the same property names for both.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.settings.LicenseSettings;

/**
 * The JSON form of {@link LicenseSettings}.
 */
public class LicenseJSON extends SettingsJSON implements LicenseSettings {
    private List<UserGroupJSON> autoJoinGroups;
    private Integer availableLicenses;
    private LicenseInfo licenseInfo;
    private String licenseKey;
    private String licenseName;
    private ServiceJSON service;
    private List<UserJSON> users;

    public LicenseJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public LicenseJSON(LicenseSettings that) {
        // super(that) copies the fields declared in SettingsJSON before the license-specific ones
        // below are set.
        super(that);
        // Each source group becomes a fresh UserGroupJSON with only its id set, so three source
        // groups give a new list of three id-only entries in the same order; a null source list
        // leaves the field null, and an empty one gives an empty list.
        if (that.getAutoJoinGroups() != null) {
            List<UserGroupJSON> items = new ArrayList<>();
            for (UserGroup item : that.getAutoJoinGroups()) {
                UserGroupJSON ref = new UserGroupJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.autoJoinGroups = items;
        }
        this.availableLicenses = that.getAvailableLicenses();
        // The LicenseInfo object is assigned rather than copied, so this object and the source
        // share the same instance.
        this.licenseInfo = that.getLicenseInfo();
        this.licenseKey = that.getLicenseKey();
        this.licenseName = that.getLicenseName();
        // The service is reduced to a new ServiceJSON holding only its id; getService is called
        // twice, once for the null check and once for the id.
        if (that.getService() != null) {
            ServiceJSON ref = new ServiceJSON();
            ref.setId(that.getService().getId());
            setService(ref);
        }
        // Users get the same id-only mapping as the groups, into a new list in source order.
        if (that.getUsers() != null) {
            List<UserJSON> items = new ArrayList<>();
            for (User item : that.getUsers()) {
                UserJSON ref = new UserJSON();
                ref.setId(item.getId());
                items.add(ref);
            }
            this.users = items;
        }
    }

    @Override
    @JsonProperty("autoJoinGroups")
    public List<UserGroupJSON> getAutoJoinGroups() {
        // Returns the stored list itself rather than a copy, so a caller that changes it changes
        // this object.
        return autoJoinGroups;
    }

    @JsonProperty("autoJoinGroups")
    public void setAutoJoinGroups(List<UserGroupJSON> autoJoinGroups) {
        this.autoJoinGroups = autoJoinGroups;
    }

    @Override
    @JsonProperty("availableLicenses")
    public Integer getAvailableLicenses() {
        return availableLicenses;
    }

    @JsonProperty("availableLicenses")
    public void setAvailableLicenses(Integer availableLicenses) {
        this.availableLicenses = availableLicenses;
    }

    @Override
    @JsonProperty("licenseInfo")
    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    @JsonProperty("licenseInfo")
    public void setLicenseInfo(LicenseInfo licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    @Override
    @JsonProperty("licenseKey")
    public String getLicenseKey() {
        return licenseKey;
    }

    @JsonProperty("licenseKey")
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    @Override
    @JsonProperty("licenseName")
    public String getLicenseName() {
        return licenseName;
    }

    @JsonProperty("licenseName")
    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    @Override
    @JsonProperty("service")
    public ServiceJSON getService() {
        return service;
    }

    @JsonProperty("service")
    public void setService(ServiceJSON service) {
        this.service = service;
    }

    @Override
    @JsonProperty("users")
    public List<UserJSON> getUsers() {
        return users;
    }

    @JsonProperty("users")
    public void setUsers(List<UserJSON> users) {
        this.users = users;
    }

}
