/*
 * Settings for the internal hub. Each field carries two names: a "bundle.*" key in @BlockProperty
 * and a JSON name in @JsonProperty. The editable flag for anonymous access is read-only in JSON
 * and comes from the injected license keys.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Resource;

public class HubSettings extends AbstractDumpableBlock {

    /**
     * Injected by the bean name "licenseKeys" and read only by isAllowAnonymousAccessEditable.
     */
    @Resource(name = "licenseKeys")
    LicenseKeysInfo licenseKeysInfo;

    public static final String BUNDLE_DISABLE_HUB_PROPERTY = "bundle.disable.hub";
    public static final String BUNDLE_HUB_URL_PROPERTY = "bundle.hub-url";
    public static final String BUNDLE_ROOT_PASSWORD_PROPERTY = "bundle.root-password";
    public static final String BUNDLE_ROOT_USER_PROPERTY = "bundle.root-user";
    public static final String BUNDLE_ALLOW_ANONYMOUS_ACCESS_PROPERTY = "bundle.allow-anonymous-access";


    public static final String DISABLE_HUB_PROPERTY = "disableInternalHub";
    public static final String HUB_URL_PROPERTY = "hubUrl";
    public static final String ROOT_PASSWORD_PROPERTY = "rootPassword";
    public static final String ROOT_USER_PROPERTY = "rootUser";
    public static final String ALLOW_ANONYMOUS_ACCESS_PROPERTY = "allowAnonymousAccess";
    public static final String IS_ALLOW_ANONYMOUS_ACCESS_EDITABLE_PROPERTY = "isAllowAnonymousAccessEditable";

    @BlockProperty(BUNDLE_DISABLE_HUB_PROPERTY)
    @JsonProperty(DISABLE_HUB_PROPERTY)
    private volatile boolean disableInternalHub;

    @BlockProperty(BUNDLE_HUB_URL_PROPERTY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(HUB_URL_PROPERTY)
    private String hubUrl;

    @BlockProperty(BUNDLE_ROOT_PASSWORD_PROPERTY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(ROOT_PASSWORD_PROPERTY)
    private String rootPassword;

    @BlockProperty(BUNDLE_ROOT_USER_PROPERTY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(ROOT_USER_PROPERTY)
    private String rootUser;

    @BlockProperty(BUNDLE_ALLOW_ANONYMOUS_ACCESS_PROPERTY)
    @JsonProperty(ALLOW_ANONYMOUS_ACCESS_PROPERTY)
    private Boolean allowAnonymousAccess = true;

    @JsonGetter(IS_ALLOW_ANONYMOUS_ACCESS_EDITABLE_PROPERTY)
    public boolean isAllowAnonymousAccessEditable() {
        return !licenseKeysInfo.isGuestBanForbidden();
    }

    // The flag is derived from the license keys; any incoming value is ignored
    private void setAllowAnonymousAccessEditable(final boolean val) {
    }

    public Boolean getDisableInternalHub() {
        return disableInternalHub;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setDisableInternalHub(final Boolean disableHubProperty) {
        this.disableInternalHub = disableHubProperty;
    }

    public String getHubUrl() {
        return hubUrl;
    }

    public void setHubUrl(final String hubUrlProperty) {
        this.hubUrl = hubUrlProperty;
    }

    public String getRootPassword() {
        return rootPassword;
    }

    public void setRootPassword(final String rootPasswordProperty) {
        this.rootPassword = rootPasswordProperty;
    }

    public String getRootUser() {
        return rootUser;
    }

    public void setRootUser(final String rootUserProperty) {
        this.rootUser = rootUserProperty;
    }

    public Boolean getAllowAnonymousAccess() {
        return allowAnonymousAccess;
    }

    public void setAllowAnonymousAccess(final Boolean allowAnonymousAccess) {
        this.allowAnonymousAccess = allowAnonymousAccess;
    }

}
