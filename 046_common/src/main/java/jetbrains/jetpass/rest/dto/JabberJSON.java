package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.profile.JabberContact;

/**
 * The JSON form of {@link JabberContact}.
 */
public class JabberJSON extends ContactJSON implements JabberContact {
    private String jabber;

    public JabberJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public JabberJSON(JabberContact that) {
        super(that);
        this.jabber = that.getJabber();
    }

    @Override
    @JsonProperty("jabber")
    public String getJabber() {
        return jabber;
    }

    @JsonProperty("jabber")
    public void setJabber(String jabber) {
        this.jabber = jabber;
    }

}
