/*
 * Wraps the "settings" REST resource with paged listing, create, lookup by id (where 404 yields
 * null), update, delete with an optional successor, and actions for reset, test, SMTP messages,
 * locales, backup and update status. Most calls start from apply(partial) so the optional field
 * partial shapes the response, then append the id and/or a fixed action segment and send the
 * request through prepare. Nested clients for a setting's users and auto-join groups are built
 * from that setting's path and share this client's TokenHolder. Each Page type maps its list
 * element onto BasePage.getItems(), which never returns null.
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import jetbrains.jetpass.client.BaseClient;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.BackupStatusJSON;
import jetbrains.jetpass.rest.dto.LocaleJSON;
import jetbrains.jetpass.rest.dto.SettingsJSON;
import jetbrains.jetpass.rest.dto.SmtpMessageJSON;
import jetbrains.jetpass.rest.dto.UpdateStatusJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.glassfish.jersey.uri.UriComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * With the one-argument constructor the TokenHolder is null, and that null is passed on to every
 * nested client.
 */
public class SettingClient extends BaseClient {
    public SettingClient(@NotNull WebTarget rootResource) {
        this(rootResource, null);
    }

    public SettingClient(@NotNull WebTarget rootResource, TokenHolder container) {
        // Every request of this client is rooted at rootResource/settings.
        super(rootResource.path("settings"), container);
    }

    @NotNull
    public Page getSettingPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Settings> partial) {
        // Unlike the project-team listing, a 404 here is not turned into an empty page; it
        // propagates as an exception.
        return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public SettingsJSON createSetting(@NotNull SettingsJSON entity, @Nullable FieldPartial<Partial.Settings> partial) {
        // POSTs the new setting as JSON to the settings root and returns the decoded result.
        return prepare(apply(partial)).post(Entity.json(entity), SettingsJSON.class);
    }

    @Nullable
    public SettingsJSON getSetting(@NotNull String settingId, @Nullable FieldPartial<Partial.Settings> partial) {
        // Returns null on 404, so callers must check the result.
        return get(null, settingId, partial);
    }

    private SettingsJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Settings> partial) {
        WebTarget resource = apply(partial);
        if (byproperty != null) {
            resource = resource.path(byproperty);
        }
        // Percent-encodes the key as one path segment, so "a/b" is sent as "a%2Fb".
        resource = resource.path(UriComponent.encode(key, UriComponent.Type.PATH_SEGMENT));
        try {
            return prepare(resource).get(SettingsJSON.class);
        }
        catch (WebApplicationException ex) {
            if (ex.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                return null;
            }
            throw ex;
        }
    }

    public void deleteSetting(@NotNull String settingId, @Nullable String successor) {
        WebTarget path = path(settingId);
        // The successor parameter is omitted entirely when null, so a plain delete carries no
        // query string.
        if(successor != null) {
            path = path.queryParam("successor", wrapObject(successor));
        }
        // The DELETE response is read as a String and discarded.
        prepare(path).delete(String.class);
    }

    public void updateSetting(@NotNull String settingId, @NotNull SettingsJSON entity) {
        prepare(path(settingId)).post(Entity.json(entity), String.class);
    }

    public SettingsJSON reset(@NotNull String settingId, @Nullable FieldPartial<Partial.Settings> partial) {
        WebTarget resource = apply(partial);
        WebTarget target = resource.path(settingId);
        // POSTs with no body to settings/{id}/reset and returns the SettingsJSON from the
        // response.
        return prepare(target.path("reset")).method("POST", new GenericType<SettingsJSON>() {});
    }

    public SettingsJSON test(@NotNull String settingId, @Nullable String contact, @Nullable FieldPartial<Partial.Settings> partial) {
        WebTarget resource = apply(partial);
        WebTarget target = resource.path(settingId);
        // The contact parameter is attached before "test" is appended. WebTarget.path only extends
        // the path, so the final URI is settings/{id}/test?contact=...
        if(contact != null) {
            target = target.queryParam("contact", wrapObject(contact));
        }
        return prepare(target.path("test")).method("POST", new GenericType<SettingsJSON>() {});
    }

    public void sendSMTPMessage(@NotNull SmtpMessageJSON message, boolean requiredEmailVerification) {
        // Built from the bare resource rather than apply(...), so no field partial is attached.
        // The flag is a primitive and is always sent, for example
        // settings/smtp/message?requireEmailVerification=false.
        prepare(resource.path("smtp").path("message").queryParam("requireEmailVerification", requiredEmailVerification)).post(Entity.json(message), String.class);
    }

    public List<LocaleJSON> locales(@Nullable FieldPartial<Partial.Locale> partial) {
        WebTarget resource = apply(partial);
        WebTarget target = resource;
        // GenericType is needed because a class literal for List cannot carry its LocaleJSON
        // element type through erasure.
        return prepare(target.path("locales")).method("GET", new GenericType<List<LocaleJSON>>() {});
    }

    public BackupStatusJSON backupData(@Nullable String targetVersion, @Nullable FieldPartial<Partial.BackupStatus> partial) {
        WebTarget resource = apply(partial);
        WebTarget target = resource;
        // targetVersion is added only when non-null. The request is then a bodiless POST to
        // settings/backupData.
        if(targetVersion != null) {
            target = target.queryParam("targetVersion", wrapObject(targetVersion));
        }
        return prepare(target.path("backupData")).method("POST", new GenericType<BackupStatusJSON>() {});
    }

    public UpdateStatusJSON updateStatus(@Nullable FieldPartial<Partial.UpdateStatus> partial) {
        WebTarget resource = apply(partial);
        WebTarget target = resource;
        // A plain GET on settings/updateStatus, shaped only by the partial.
        return prepare(target.path("updateStatus")).method("GET", new GenericType<UpdateStatusJSON>() {});
    }

    @NotNull
    public UserClient getUsersClient(@NotNull String settingId) {
        // The nested client targets settings/{id}/users and shares this client's TokenHolder.
        return new UserClient(path(settingId), container);
    }

    @NotNull
    public AutoJoinGroupClient getAutojoingroupsClient(@NotNull String settingId) {
        // The nested client targets settings/{id}/autojoingroups and shares this client's
        // TokenHolder.
        return new AutoJoinGroupClient(path(settingId), container);
    }

    @NotNull
    public static Filter filter() {
        return new Filter();
    }

    /**
     * Listing page bound to the "settings" element, with BasePage declared so JAXB also knows it.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<SettingsJSON> {
        @XmlElement(
            name = "settings"
        )
        private List<SettingsJSON> settings;

        @NotNull
        public List<SettingsJSON> getSettings() {
            return getItems();
        }

        @NotNull
        @Override
        public List<SettingsJSON> getItems() {
            // Returns a fresh empty list when the element was absent, so callers never see null.
            return settings != null ? settings : new ArrayList<>(0);
        }
    }

    public static class Filter extends BaseFilter<Filter> {
        private Filter() {
        }
    }

    /**
     * Client for the users of one setting, at settings/{id}/users. Lookups and deletes propagate
     * 404 as an exception.
     */
    public static class UserClient extends BaseClient {
        private UserClient(WebTarget idResource, TokenHolder container) {
            super(idResource.path("users"), container);
        }

        @NotNull
        public UserClient.Page getUserPage(@Nullable UserClient.Filter filter, @Nullable FieldPartial<Partial.User> partial) {
            return prepare(apply(partial, filter)).get(UserClient.Page.class);
        }

        @NotNull
        public UserJSON addUser(@NotNull UserJSON entity, @Nullable FieldPartial<Partial.User> partial) {
            return prepare(apply(partial)).post(Entity.json(entity), UserJSON.class);
        }

        @NotNull
        public UserJSON getUser(@NotNull String id, @Nullable FieldPartial<Partial.User> partial) {
            return prepare(apply(partial).path(id)).get(UserJSON.class);
        }

        public void removeUser(@NotNull String id) {
            prepare(path(id)).delete(UserJSON.class);
        }

        @NotNull
        public static UserClient.Filter filter() {
            return new UserClient.Filter();
        }

        @XmlRootElement(
            name = "page"
        )
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlSeeAlso({BasePage.class})
        public static class Page extends BasePage<UserJSON> {
            @XmlElement(
                name = "users"
            )
            private List<UserJSON> users;

            @NotNull
            public List<UserJSON> getUsers() {
                return getItems();
            }

            @NotNull
            @Override
            public List<UserJSON> getItems() {
                return users != null ? users : new ArrayList<>(0);
            }
        }

        public static class Filter extends BaseFilter<UserClient.Filter> {
            private Filter() {
            }
        }
    }

    /**
     * Client for the auto-join groups of one setting, at settings/{id}/autojoingroups, with the
     * same calls as a group client.
     */
    public static class AutoJoinGroupClient extends BaseClient {
        private AutoJoinGroupClient(WebTarget idResource, TokenHolder container) {
            super(idResource.path("autojoingroups"), container);
        }

        @NotNull
        public AutoJoinGroupClient.Page getAutoJoinGroupPage(@Nullable AutoJoinGroupClient.Filter filter, @Nullable FieldPartial<Partial.UserGroup> partial) {
            return prepare(apply(partial, filter)).get(AutoJoinGroupClient.Page.class);
        }

        @NotNull
        public UserGroupJSON addAutoJoinGroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
            return prepare(apply(partial)).post(Entity.json(entity), UserGroupJSON.class);
        }

        @NotNull
        public UserGroupJSON getAutoJoinGroup(@NotNull String id, @Nullable FieldPartial<Partial.UserGroup> partial) {
            return prepare(apply(partial).path(id)).get(UserGroupJSON.class);
        }

        public void removeAutoJoinGroup(@NotNull String id) {
            // Behaves like the two-argument overload with keepUsers=false, but writes out the
            // value instead of delegating.
            prepare(this.path(id).queryParam("keepUsers", false)).delete(UserGroupJSON.class);
        }

        public void removeAutoJoinGroup(@NotNull String id, boolean keepUsers) {
            prepare(this.path(id).queryParam("keepUsers", keepUsers)).delete(UserGroupJSON.class);
        }

        @NotNull
        public static AutoJoinGroupClient.Filter filter() {
            return new AutoJoinGroupClient.Filter();
        }

        @XmlRootElement(
            name = "page"
        )
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlSeeAlso({BasePage.class})
        public static class Page extends BasePage<UserGroupJSON> {
            // The list is read from the "autojoingroups" element; absence becomes an empty list in
            // getItems().
            @XmlElement(
                name = "autojoingroups"
            )
            private List<UserGroupJSON> autojoingroups;

            @NotNull
            public List<UserGroupJSON> getAutojoingroups() {
                return getItems();
            }

            @NotNull
            @Override
            public List<UserGroupJSON> getItems() {
                return autojoingroups != null ? autojoingroups : new ArrayList<>(0);
            }
        }

        public static class Filter extends BaseFilter<AutoJoinGroupClient.Filter> {
            private Filter() {
            }
        }
    }
}
