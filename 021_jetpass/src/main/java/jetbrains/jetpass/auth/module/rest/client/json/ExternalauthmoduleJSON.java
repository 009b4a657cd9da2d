/*
 * Adds the settings shared by modules that log in through an outside service to the user-creation
 * module's JSON: whether a password may be saved, and two timeouts. OpenidauthmoduleJSON and
 * SamlAuthModuleJSON extend this class, and their copy constructors reach the one here through
 * super, so these three values are copied for them too.
 */
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;
import jetbrains.jetpass.rest.dto.UserCreationAuthModuleJSON;

/**
 * The JSON form of {@link ExternalAuthModule}: a module that logs users in through an outside service.
 */
public class ExternalauthmoduleJSON extends UserCreationAuthModuleJSON implements ExternalAuthModule {
    /**
     * Wrapper types rather than primitives, so a key missing from the JSON stays null instead of
     * turning into false or 0.
     */
    private Boolean allowedToSavePassword;
    private Integer readTimeout;
    private Integer connectionTimeout;

    public ExternalauthmoduleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public ExternalauthmoduleJSON(ExternalAuthModule that) {
        // The superclass copies the user-creation settings before this class reads its own three
        // values from the source.
        super(that);
        this.allowedToSavePassword = that.isAllowedToSavePassword();
        this.readTimeout = that.getReadTimeout();
        this.connectionTimeout = that.getConnectionTimeout();
    }

    @Override
    @JsonProperty("allowedToSavePassword")
    public Boolean isAllowedToSavePassword() {
        return allowedToSavePassword;
    }

    @JsonProperty("allowedToSavePassword")
    public void setAllowedToSavePassword(Boolean allowedToSavePassword) {
        this.allowedToSavePassword = allowedToSavePassword;
    }

    @Override
    @JsonProperty("readTimeout")
    public Integer getReadTimeout() {
        return readTimeout;
    }

    @JsonProperty("readTimeout")
    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    @JsonProperty("connectionTimeout")
    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    @JsonProperty("connectionTimeout")
    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

}
