package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails;

/**
 * The JSON form of {@link LoginUserDetails}.
 */
public class LoginuserdetailsJSON extends CoreuserdetailsJSON implements LoginUserDetails {
    private String login;

    public LoginuserdetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public LoginuserdetailsJSON(LoginUserDetails that) {
        super(that);
        this.login = that.getLogin();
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

}
