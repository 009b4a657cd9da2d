/*
 * Carries a user's details record over JSON: the auth module and user it belongs to, the module's
 * name, an email contact, the last access address, time and user agent, and aliases. The copy
 * constructor converts any UserDetails, sending the auth module and the user as id-only references
 * while copying the email and aliases in full. Jackson instead builds instances from the empty
 * constructor and the setters. It uses the "type" property to pick a subclass and this class when
 * that property is absent.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;

/**
 * The JSON form of {@link UserDetails} (its subtypes are told apart by the "type" property).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = DetailsJSON.class)
public class DetailsJSON implements UserDetails {
    private List<String> aliasIds;
    private List<AliasJSON> aliases;
    /**
     * On reading, Jackson builds an AuthmoduleJSON here, choosing a subclass by its "type"
     * property when one is given.
     */
    private AuthmoduleJSON authModule;
    private String authModuleName;
    private EmailJSON email;
    private String id;
    private String lastAccessAddress;
    private Calendar lastAccessTime;
    private String lastAccessUserAgent;
    private UserJSON user;

    public DetailsJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public DetailsJSON(UserDetails that) {
        // Alias ids and aliases are copied into new lists; a null source list leaves the field
        // null.
        if (that.getAliasIds() != null) {
            List<String> items = new ArrayList<>();
            for (String item : that.getAliasIds()) {
                items.add(item);
            }
            this.aliasIds = items;
        }
        if (that.getAliases() != null) {
            List<AliasJSON> items = new ArrayList<>();
            for (Alias item : that.getAliases()) {
                items.add(new AliasJSON(item));
            }
            this.aliases = items;
        }
        // The auth module becomes a fresh AuthmoduleJSON with only its id set, so its name, server
        // URL and other settings are not sent through this field. A null module leaves the field
        // null.
        if (that.getAuthModule() != null) {
            AuthmoduleJSON ref = new AuthmoduleJSON();
            ref.setId(that.getAuthModule().getId());
            setAuthModule(ref);
        }
        this.authModuleName = that.getAuthModuleName();
        // The email is copied in full through EmailJSON's copy constructor, which also carries the
        // contact's verified flag through ContactJSON.
        if (that.getEmail() != null) {
            setEmail(new EmailJSON(that.getEmail()));
        }
        this.id = that.getId();
        this.lastAccessAddress = that.getLastAccessAddress();
        // lastAccessTime is stored as the Calendar object the source returns, with no copy made
        // here.
        this.lastAccessTime = that.getLastAccessTime();
        this.lastAccessUserAgent = that.getLastAccessUserAgent();
        // The user, like the auth module, is sent as a new UserJSON holding only the user's id; a
        // null user leaves the field null.
        if (that.getUser() != null) {
            UserJSON ref = new UserJSON();
            ref.setId(that.getUser().getId());
            setUser(ref);
        }
    }

    @Override
    @JsonProperty("aliasIds")
    public List<String> getAliasIds() {
        return aliasIds;
    }

    @JsonProperty("aliasIds")
    public void setAliasIds(List<String> aliasIds) {
        this.aliasIds = aliasIds;
    }

    @Override
    @JsonProperty("aliases")
    public List<AliasJSON> getAliases() {
        return aliases;
    }

    @JsonProperty("aliases")
    public void setAliases(List<AliasJSON> aliases) {
        this.aliases = aliases;
    }

    @Override
    @JsonProperty("authModule")
    public AuthmoduleJSON getAuthModule() {
        return authModule;
    }

    @JsonProperty("authModule")
    public void setAuthModule(AuthmoduleJSON authModule) {
        this.authModule = authModule;
    }

    @Override
    @JsonProperty("authModuleName")
    public String getAuthModuleName() {
        return authModuleName;
    }

    @JsonProperty("authModuleName")
    public void setAuthModuleName(String authModuleName) {
        this.authModuleName = authModuleName;
    }

    @Override
    @JsonProperty("email")
    public EmailJSON getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(EmailJSON email) {
        this.email = email;
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @Override
    @JsonProperty("lastAccessAddress")
    public String getLastAccessAddress() {
        return lastAccessAddress;
    }

    @JsonProperty("lastAccessAddress")
    public void setLastAccessAddress(String lastAccessAddress) {
        this.lastAccessAddress = lastAccessAddress;
    }

    @Override
    @JsonProperty("lastAccessTime")
    public Calendar getLastAccessTime() {
        return lastAccessTime;
    }

    @JsonProperty("lastAccessTime")
    public void setLastAccessTime(Calendar lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    @Override
    @JsonProperty("lastAccessUserAgent")
    public String getLastAccessUserAgent() {
        return lastAccessUserAgent;
    }

    @JsonProperty("lastAccessUserAgent")
    public void setLastAccessUserAgent(String lastAccessUserAgent) {
        this.lastAccessUserAgent = lastAccessUserAgent;
    }

    /**
     * Returns the id-only reference when the object came from the copy constructor, but whatever
     * the JSON held when Jackson read it.
     */
    @Override
    @JsonProperty("user")
    public UserJSON getUser() {
        return user;
    }

    @JsonProperty("user")
    public void setUser(UserJSON user) {
        this.user = user;
    }

}
