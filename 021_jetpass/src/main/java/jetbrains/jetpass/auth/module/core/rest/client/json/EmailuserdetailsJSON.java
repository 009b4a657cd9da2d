package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * Details of the built-in password module for a user who logs in with the email.
 */
public class EmailuserdetailsJSON extends CoreuserdetailsJSON {

    public EmailuserdetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public EmailuserdetailsJSON(UserDetails that) {
        super(that);
    }

}
