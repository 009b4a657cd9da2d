/*
 * Carries a JBA user's login, full name and change-password address between the service and its
 * REST clients, with Jackson mapping each getter and setter to the JSON key of the same name. It
 * is either built empty for Jackson to fill through the setters, or copied from any
 * JBAUserDetails.
 */
package jetbrains.jetpass.auth.module.jba.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * The JSON form of {@link JBAUserDetails}.
 */
public class JbadetailsJSON extends DetailsJSON implements JBAUserDetails {
    private String login;
    private String fullName;
    private String changePasswordUrl;

    public JbadetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public JbadetailsJSON(JBAUserDetails that) {
        // DetailsJSON copies the base details first. The three strings below are then taken as
        // they are, nulls included.
        super(that);
        this.login = that.getLogin();
        this.fullName = that.getFullName();
        this.changePasswordUrl = that.getChangePasswordUrl();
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

    @Override
    @JsonProperty("changePasswordUrl")
    public String getChangePasswordUrl() {
        return changePasswordUrl;
    }

    @JsonProperty("changePasswordUrl")
    public void setChangePasswordUrl(String changePasswordUrl) {
        this.changePasswordUrl = changePasswordUrl;
    }

}
