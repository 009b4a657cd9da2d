/*
 * Bundles a user's avatar, email, unverified email, Jabber contact and locale for JSON exchange.
 * The copy constructor copies each part that is present through the copy constructor of the
 * matching JSON class and stores it through the setter. Jackson reads and writes the same five
 * properties through the annotated accessors.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.Profile;
import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.api.authority.profile.JabberContact;
import jetbrains.jetpass.api.settings.Locale;

/**
 * The JSON form of {@link Profile}.
 */
public class ProfileJSON implements Profile {
    private AvatarJSON avatar;
    private EmailJSON email;
    private JabberJSON jabber;
    private LocaleJSON locale;
    private EmailJSON unverifiedEmail;

    public ProfileJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public ProfileJSON(Profile that) {
        // A part that is null in the source stays null here; each present part is wrapped in a new
        // JSON object.
        if (that.getAvatar() != null) {
            setAvatar(new AvatarJSON(that.getAvatar()));
        }
        // email and unverifiedEmail are both EmailJSON values but are copied independently, so one
        // being null does not affect the other.
        if (that.getEmail() != null) {
            setEmail(new EmailJSON(that.getEmail()));
        }
        // JabberJSON first copies the ContactJSON fields through its super constructor and then
        // copies the jabber string.
        if (that.getJabber() != null) {
            setJabber(new JabberJSON(that.getJabber()));
        }
        // LocaleJSON copies the language, name and region strings of the source locale.
        if (that.getLocale() != null) {
            setLocale(new LocaleJSON(that.getLocale()));
        }
        if (that.getUnverifiedEmail() != null) {
            setUnverifiedEmail(new EmailJSON(that.getUnverifiedEmail()));
        }
    }

    @Override
    @JsonProperty("avatar")
    public AvatarJSON getAvatar() {
        return avatar;
    }

    @JsonProperty("avatar")
    public void setAvatar(AvatarJSON avatar) {
        // Stores the given object itself, so later changes to it show through getAvatar.
        this.avatar = avatar;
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
    @JsonProperty("jabber")
    public JabberJSON getJabber() {
        return jabber;
    }

    @JsonProperty("jabber")
    public void setJabber(JabberJSON jabber) {
        this.jabber = jabber;
    }

    @Override
    @JsonProperty("locale")
    public LocaleJSON getLocale() {
        return locale;
    }

    @JsonProperty("locale")
    public void setLocale(LocaleJSON locale) {
        this.locale = locale;
    }

    @Override
    @JsonProperty("unverifiedEmail")
    public EmailJSON getUnverifiedEmail() {
        return unverifiedEmail;
    }

    @JsonProperty("unverifiedEmail")
    public void setUnverifiedEmail(EmailJSON unverifiedEmail) {
        this.unverifiedEmail = unverifiedEmail;
    }

}
