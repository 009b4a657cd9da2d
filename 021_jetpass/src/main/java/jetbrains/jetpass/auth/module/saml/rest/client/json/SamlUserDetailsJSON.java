/*
 * Carries a SAML identity as JSON: its NameID, login and full name. Jackson fills it through the
 * setters, or it is copied from any SamlUserDetails, such as SamlUserDetailsImpl.
 */
package jetbrains.jetpass.auth.module.saml.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * The JSON form of {@link SamlUserDetails}.
 */
public class SamlUserDetailsJSON extends DetailsJSON implements SamlUserDetails {
    private String nameId;
    private String login;
    private String fullName;

    public SamlUserDetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public SamlUserDetailsJSON(SamlUserDetails that) {
        // DetailsJSON copies the base details first. The three strings are then taken as they are,
        // so null values stay null.
        super(that);
        this.nameId = that.getNameId();
        this.login = that.getLogin();
        this.fullName = that.getFullName();
    }

    @Override
    @JsonProperty("nameId")
    public String getNameId() {
        return nameId;
    }

    @JsonProperty("nameId")
    public void setNameId(String nameId) {
        this.nameId = nameId;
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
    @JsonProperty("fullName")
    public String getFullName() {
        return fullName;
    }

    @JsonProperty("fullName")
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

}
