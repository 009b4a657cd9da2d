package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

/**
 * The JSON form of the details of the built-in password module: the service the user was first
 * registered in and the user's Jabber contact (the email is in {@link DetailsJSON}).
 */
public class CoreuserdetailsJSON extends DetailsJSON {
    private ServiceJSON originService;
    private JabberJSON jabber;

    public CoreuserdetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only).
     */
    public CoreuserdetailsJSON(UserDetails that) {
        super(that);
    }

    @JsonProperty("originService")
    public ServiceJSON getOriginService() {
        return originService;
    }

    @JsonProperty("originService")
    public void setOriginService(ServiceJSON originService) {
        this.originService = originService;
    }

    @JsonProperty("jabber")
    public JabberJSON getJabber() {
        return jabber;
    }

    @JsonProperty("jabber")
    public void setJabber(JabberJSON jabber) {
        this.jabber = jabber;
    }

}
