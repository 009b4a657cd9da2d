/*
 * Calls a REST resource rooted at "authmodules" to list, create, fetch, update and delete auth
 * modules. It also runs query assist, estimates password strength and resolves credentials against
 * a module. Each call builds a WebTarget under the root, passes it to the inherited prepare, and
 * decodes the JSON reply into a DTO or Page. Lookups by id, name or URL share one private helper
 * that path-encodes the key and turns a 404 into null. A nested client handles the auto-join
 * groups of one module under authmodules/{id}/autojoingroups and reuses this client's token
 * container.
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import jetbrains.jetpass.auth.module.core.rest.client.json.PlainpasswordJSON;
import jetbrains.jetpass.client.BaseClient;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.CredentialsJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.PasswordStrengthJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.glassfish.jersey.uri.UriComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthModuleClient extends BaseClient {

    public AuthModuleClient(@NotNull WebTarget rootResource) {
        // Passes a null TokenHolder to the two-argument constructor.
        this(rootResource, null);
    }

    public AuthModuleClient(@NotNull WebTarget rootResource, TokenHolder container) {
        super(rootResource.path("authmodules"), container);
    }

    @NotNull
    public Page getAuthModulePage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Authmodule> partial) {
        // The reply is decoded as Page, whose items come from the "authmodules" element.
        return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public AuthmoduleJSON createAuthModule(@NotNull final AuthmoduleJSON entity, @Nullable FieldPartial<Partial.Authmodule> partial) {
        // Posts the entity as JSON and returns the module as the server sends it back, shaped by
        // the partial.
        return prepare(apply(partial)).post(Entity.json(entity), AuthmoduleJSON.class);
    }

    @Nullable
    public AuthmoduleJSON getAuthModule(@NotNull String authModuleId, @Nullable FieldPartial<Partial.Authmodule> partial) {
        // A null byproperty leaves the path as authmodules/{id}.
        return get(null, authModuleId, partial);
    }

    @Nullable
    public AuthmoduleJSON getAuthModuleByName(@NotNull String name, @Nullable FieldPartial<Partial.Authmodule> partial) {
        return get("byname", name, partial);
    }

    @Nullable
    public AuthmoduleJSON getAuthModuleByUrl(@NotNull String url, @Nullable FieldPartial<Partial.Authmodule> partial) {
        return get("byurl", url, partial);
    }

    /**
     * Builds authmodules[/byproperty]/{key}, e.g. name "My LDAP" becomes
     * authmodules/byname/My%20LDAP, so the key always stays one path segment.
     */
    private AuthmoduleJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Authmodule> partial) {
        WebTarget resource = apply(partial);
        if (byproperty != null) resource = resource.path(byproperty);
        resource = resource.path(UriComponent.encode(key, UriComponent.Type.PATH_SEGMENT));
        try {
            return prepare(resource).get(AuthmoduleJSON.class);
        } catch (WebApplicationException ex) {
            // Only 404 becomes null; any other failing status is rethrown to the caller.
            if (ex.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                return null;
            } else {
                throw ex;
            }
        }
    }
    public void deleteAuthModule(@NotNull String authModuleId) {
        WebTarget path = path(authModuleId);
        // The reply body is read as a String and dropped.
        prepare(path).delete(String.class);
    }

    public void updateAuthModule(@NotNull String authModuleId, @NotNull final AuthmoduleJSON entity) {
        // Updates are sent as POST to authmodules/{id}; the reply is read as a String and dropped.
        prepare(path(authModuleId)).post(Entity.json(entity), String.class);
    }


    public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> partial) {
        WebTarget resource = apply(partial);
        WebTarget r = resource;

        // Each query parameter is added only when its argument is non-null; path("queryAssist") is
        // appended afterwards and keeps them, giving authmodules/queryAssist?query=...&caret=....
        if (null != query) {
            r = r.queryParam("query", wrapObject(query));
        }
        if (null != caret) {
            r = r.queryParam("caret", wrapObject(caret));
        }

        return prepare(r.path("queryAssist")).get(QueryAssistJSON.class);
    }

    @NotNull
    public PasswordStrengthJSON estimatePassword(@NotNull PlainpasswordJSON password, @Nullable String userId, @NotNull List<String> usernames, @Nullable FieldPartial<Partial.PasswordStrength> partial) {
        // Target is authmodules/password/strength, shaped by the partial.
        WebTarget resource = apply(partial).path("password").path("strength");
        if (null != userId) {
            resource = resource.queryParam("user", wrapObject(userId));
        }
        // Each username is wrapped on its own, and the array goes in as one repeated parameter,
        // e.g. ["ann", "bob"] gives username=ann&username=bob.
        Object[] escapedUsernames = new Object[usernames.size()];
        for (int i = 0; i < usernames.size(); i++) {
            escapedUsernames[i] = wrapObject(usernames.get(i));
        }
        resource = resource.queryParam("username", escapedUsernames);

        return prepare(resource).post(Entity.json(password), PasswordStrengthJSON.class);
    }

    public DetailsJSON resolve(@NotNull String authModuleId, @NotNull final CredentialsJSON entity, @Nullable FieldPartial<Partial.Details> partial) {
        WebTarget resource = apply(partial);
        WebTarget r = resource.path(authModuleId);
        // Posts the credentials as JSON to authmodules/{id}/resolve; this is an explicit POST
        // through method().
        return prepare(r.path("resolve")).method(HttpMethod.POST, Entity.json(entity), DetailsJSON.class);
    }

    @NotNull
    public AutoJoinGroupClient getAutojoingroupsClient(@NotNull String authModuleId) {
        // The nested client is rooted at authmodules/{id} and shares this client's token
        // container.
        return new AutoJoinGroupClient(path(authModuleId), container);
    }

    @NotNull
    public static Filter filter() {
        return new Filter();
    }

    /**
     * JAXB reads the list straight from the "authmodules" field.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(value = {BasePage.class})
    public static class Page extends BasePage<AuthmoduleJSON> {
        @XmlElement(name = "authmodules")
        private List<AuthmoduleJSON> authmodules;

        @NotNull
        public List<AuthmoduleJSON> getAuthmodules() {
            return getItems();
        }

        @Override
        @NotNull
        public List<AuthmoduleJSON> getItems() {
            // An absent element gives a new empty list each call instead of null, so callers can
            // iterate without a null check, but adding to that list does not change the page.
            return authmodules != null ? authmodules : new ArrayList<AuthmoduleJSON>(0);
        }
    }
    /**
     * The private constructor means instances come only from filter().
     */
    public static class Filter extends BaseFilter<Filter> {
        private Filter() {}
    }
    /**
     * Its constructor is private, so instances come only from getAutojoingroupsClient, which roots
     * them at authmodules/{id}/autojoingroups.
     */
    public static class AutoJoinGroupClient extends BaseClient {

        private AutoJoinGroupClient(WebTarget idResource, TokenHolder container) {
            super(idResource.path("autojoingroups"), container);
        }

        @NotNull
        public Page getAutoJoinGroupPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.UserGroup> partial) {
            // Within this class, Filter and Page refer to the nested types below, not to the outer
            // ones, so the reply is read from the "autojoingroups" element.
            return prepare(apply(partial, filter)).get(Page.class);
        }

        @NotNull
        public UserGroupJSON addAutoJoinGroup(@NotNull final UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
            return prepare(apply(partial)).post(Entity.json(entity), UserGroupJSON.class);
        }

        @NotNull
        public UserGroupJSON getAutoJoinGroup(@NotNull String id, @Nullable FieldPartial<Partial.UserGroup> partial) {
            // Unlike the outer lookups, there is no 404 handling here, so any failure from the
            // call reaches the caller.
            return prepare(apply(partial).path(id)).get(UserGroupJSON.class);
        }

        public void removeAutoJoinGroup(@NotNull String id) {
            // The reply is decoded as UserGroupJSON and dropped.
            prepare(path(id)).delete(UserGroupJSON.class);
        }

        @NotNull
        public static Filter filter() {
            return new Filter();
        }
        @XmlRootElement(name = "page")
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlSeeAlso(value = {BasePage.class})
        public static class Page extends BasePage<UserGroupJSON> {
            @XmlElement(name = "autojoingroups")
            private List<UserGroupJSON> autojoingroups;

            @NotNull
            public List<UserGroupJSON> getAutojoingroups() {
                return getItems();
            }

            @Override
            @NotNull
            public List<UserGroupJSON> getItems() {
                // Same rule as the outer Page: an absent element yields a new empty list, never
                // null.
                return autojoingroups != null ? autojoingroups : new ArrayList<UserGroupJSON>(0);
            }
        }
        public static class Filter extends BaseFilter<Filter> {
            private Filter() {}
        }
    }
}
