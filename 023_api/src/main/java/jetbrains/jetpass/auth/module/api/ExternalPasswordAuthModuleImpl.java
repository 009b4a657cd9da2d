/*
 * Extends the external auth module settings with a change-password URI and a KeyStore. It also
 * redeclares the timeout and save-password fields and overrides their accessors, so an instance
 * stores those values in its own fields.
 */
package jetbrains.jetpass.auth.module.api;

import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule;

public class ExternalPasswordAuthModuleImpl extends ExternalAuthModuleImpl implements ExternalPasswordAuthModule {

    /**
     * These private fields have the same names as the superclass's private fields but are separate
     * storage; every overridden accessor below uses only these, so the inherited copies stay null.
     */
    private Integer myReadTimeout;
    private Integer myConnectionTimeout;
    private String myChangePasswordUri;
    private Boolean myAllowedToSavePassword;
    private KeyStore myKeyStore;

    @Override
    public Boolean isAllowedToSavePassword() {
        return getAllowedToSavePassword();
    }

    @Override
    public Integer getReadTimeout() {
        return myReadTimeout;
    }

    @Override
    public void setReadTimeout(Integer value) {
        this.myReadTimeout = value;
    }

    @Override
    public Integer getConnectionTimeout() {
        return myConnectionTimeout;
    }

    @Override
    public void setConnectionTimeout(Integer value) {
        this.myConnectionTimeout = value;
    }

    public String getChangePasswordUri() {
        return this.myChangePasswordUri;
    }

    public void setChangePasswordUri(String value) {
        this.myChangePasswordUri = value;
    }

    @Override
    public Boolean getAllowedToSavePassword() {
        return myAllowedToSavePassword;
    }

    @Override
    public void setAllowedToSavePassword(Boolean value) {
        this.myAllowedToSavePassword = value;
    }

    /**
     * Returns whatever KeyStore was last set, or null if none was.
     */
    public KeyStore getKeyStore() {
        return this.myKeyStore;
    }

    public void setKeyStore(KeyStore value) {
        this.myKeyStore = value;
    }
}
