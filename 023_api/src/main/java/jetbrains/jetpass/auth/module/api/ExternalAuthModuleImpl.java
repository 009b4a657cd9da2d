/*
 * Holds nullable connection settings for an externally authenticated user-creation auth module:
 * read and connection timeouts, and whether a password may be saved. Each value is a boxed field
 * with a plain getter and setter, so null means not set.
 */
package jetbrains.jetpass.auth.module.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;
import jetbrains.jetpass.pojo.api.authority.UserCreationAuthModuleImpl;

public class ExternalAuthModuleImpl extends UserCreationAuthModuleImpl implements ExternalAuthModule {

    private Integer myReadTimeout;
    private Integer myConnectionTimeout;
    private Boolean myAllowedToSavePassword;

    /**
     * Calls getAllowedToSavePassword rather than reading the field, so a subclass that overrides
     * that getter also changes this result; it may return null.
     */
    public Boolean isAllowedToSavePassword() {
        return getAllowedToSavePassword();
    }

    public Integer getReadTimeout() {
        return myReadTimeout;
    }

    public void setReadTimeout(Integer value) {
        this.myReadTimeout = value;
    }

    public Integer getConnectionTimeout() {
        return myConnectionTimeout;
    }

    public void setConnectionTimeout(Integer value) {
        this.myConnectionTimeout = value;
    }

    public Boolean getAllowedToSavePassword() {
        return myAllowedToSavePassword;
    }

    public void setAllowedToSavePassword(Boolean value) {
        this.myAllowedToSavePassword = value;
    }
}
