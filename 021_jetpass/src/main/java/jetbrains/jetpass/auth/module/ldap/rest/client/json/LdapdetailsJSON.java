package jetbrains.jetpass.auth.module.ldap.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * Details of a user who logs in through an LDAP directory: the user id in the directory.
 */
public class LdapdetailsJSON extends DetailsJSON {
    private String userid;

    public LdapdetailsJSON() {
    }

    @JsonProperty("userid")
    public String getUserid() {
        return userid;
    }

    @JsonProperty("userid")
    public void setUserid(String userid) {
        this.userid = userid;
    }

}
