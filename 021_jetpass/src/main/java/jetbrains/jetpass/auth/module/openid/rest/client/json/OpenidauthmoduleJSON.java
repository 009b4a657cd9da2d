/*
 * Holds an OpenID module's settings as JSON: five schema strings for email, first name, last name,
 * full name and avatar, plus a URL pattern, an icon address and an email-verified flag. Jackson
 * reads and writes each field through its annotated getter and setter. The copy constructor fills
 * all of them at once from any OpenIDAuthModule, after ExternalauthmoduleJSON has copied the
 * inherited outside-service settings.
 */
package jetbrains.jetpass.auth.module.openid.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;

/**
 * The JSON form of {@link OpenIDAuthModule}.
 */
public class OpenidauthmoduleJSON extends ExternalauthmoduleJSON implements OpenIDAuthModule {
    private String emailSchema;
    private String firstNameSchema;
    private String lastNameSchema;
    private String fullNameSchema;
    private String avatarSchema;
    private String urlPattern;
    private String iconUrl;
    /**
     * A Boolean, not boolean, so null means the value was never set or was missing from the JSON,
     * which is not the same as false.
     */
    private Boolean emailVerified;

    public OpenidauthmoduleJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public OpenidauthmoduleJSON(OpenIDAuthModule that) {
        // Java requires this call first. It copies the allowed-to-save-password flag and both
        // timeouts, so none of them is copied again here.
        super(that);
        this.emailSchema = that.getEmailSchema();
        this.firstNameSchema = that.getFirstNameSchema();
        this.lastNameSchema = that.getLastNameSchema();
        this.fullNameSchema = that.getFullNameSchema();
        this.avatarSchema = that.getAvatarSchema();
        this.urlPattern = that.getUrlPattern();
        this.iconUrl = that.getIconUrl();
        // Copied as the same Boolean reference, null included, so an unset source stays unset in
        // the copy.
        this.emailVerified = that.isEmailVerified();
    }

    @Override
    @JsonProperty("emailSchema")
    public String getEmailSchema() {
        return emailSchema;
    }

    @JsonProperty("emailSchema")
    public void setEmailSchema(String emailSchema) {
        this.emailSchema = emailSchema;
    }

    @Override
    @JsonProperty("firstNameSchema")
    public String getFirstNameSchema() {
        return firstNameSchema;
    }

    @JsonProperty("firstNameSchema")
    public void setFirstNameSchema(String firstNameSchema) {
        this.firstNameSchema = firstNameSchema;
    }

    @Override
    @JsonProperty("lastNameSchema")
    public String getLastNameSchema() {
        return lastNameSchema;
    }

    @JsonProperty("lastNameSchema")
    public void setLastNameSchema(String lastNameSchema) {
        this.lastNameSchema = lastNameSchema;
    }

    @Override
    @JsonProperty("fullNameSchema")
    public String getFullNameSchema() {
        return fullNameSchema;
    }

    @JsonProperty("fullNameSchema")
    public void setFullNameSchema(String fullNameSchema) {
        this.fullNameSchema = fullNameSchema;
    }

    @Override
    @JsonProperty("avatarSchema")
    public String getAvatarSchema() {
        return avatarSchema;
    }

    @JsonProperty("avatarSchema")
    public void setAvatarSchema(String avatarSchema) {
        this.avatarSchema = avatarSchema;
    }

    @Override
    @JsonProperty("urlPattern")
    public String getUrlPattern() {
        return urlPattern;
    }

    @JsonProperty("urlPattern")
    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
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

    /**
     * The annotation fixes the key as emailVerified, matching the setter, so the key does not
     * depend on how Jackson would read a Boolean-wrapper getter whose name starts with is.
     */
    @Override
    @JsonProperty("emailVerified")
    public Boolean isEmailVerified() {
        return emailVerified;
    }

    @JsonProperty("emailVerified")
    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

}
