/*
 * Wraps the project-team REST resource under the "projectteams" segment, offering paged listing,
 * lookup by id, update and an absorb action, and hands out nested clients for one team's groups,
 * users, own users and project roles. Each nested client is built from the team's own path target
 * plus a fixed segment added by its constructor, and receives this client's TokenHolder. Every
 * response Page binds a differently named list element and exposes it through BasePage.getItems(),
 * which never returns null. Filters can be obtained only through the static filter() factories
 * because their constructors are private.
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
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.ProjectTeamJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.glassfish.jersey.uri.UriComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point for team operations; the one-argument constructor passes a null TokenHolder, and
 * that same null is handed on to every nested client created from it.
 */
public class ProjectTeamClient extends BaseClient {
    public ProjectTeamClient(@NotNull WebTarget rootResource) {
        this(rootResource, null);
    }

    public ProjectTeamClient(@NotNull WebTarget rootResource, TokenHolder container) {
        // All requests of this client are rooted one segment below the given target; for example a
        // root of .../api/rest yields .../api/rest/projectteams.
        super(rootResource.path("projectteams"), container);
    }

    @NotNull
    public Page getProjectTeamPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.ProjectTeam> partial) {
        // A 404 from the server is treated as "no teams" and yields an empty Page whose getItems()
        // is an empty list. Any other error status raised by the JAX-RS client propagates
        // unchanged.
        try {
            return prepare(apply(partial, filter)).get(Page.class);
        }
        catch (WebApplicationException ex) {
            if (ex.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                return new Page();
            }
            throw ex;
        }
    }

    @Nullable
    public ProjectTeamJSON getProjectTeam(@NotNull String projectTeamId, @Nullable FieldPartial<Partial.ProjectTeam> partial) {
        // Returns null when the server answers 404 instead of throwing, so callers must check the
        // result before use.
        return get(null, projectTeamId, partial);
    }

    /**
     * Shared lookup. An optional byproperty segment is placed before the key, giving
     * projectteams/{byproperty}/{key}, or projectteams/{key} when byproperty is null, which is the
     * only form used in this class.
     */
    private ProjectTeamJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.ProjectTeam> partial) {
        WebTarget resource = apply(partial);
        if (byproperty != null) {
            resource = resource.path(byproperty);
        }
        // The key is percent-encoded as a single path segment, so an id such as "a/b" becomes
        // "a%2Fb" and stays one segment.
        resource = resource.path(UriComponent.encode(key, UriComponent.Type.PATH_SEGMENT));
        try {
            return prepare(resource).get(ProjectTeamJSON.class);
        }
        catch (WebApplicationException ex) {
            if (ex.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                return null;
            }
            throw ex;
        }
    }

    public void updateProjectTeam(@NotNull String projectTeamId, @NotNull ProjectTeamJSON entity) {
        // Posts the whole entity as JSON to the team's path and reads the reply as a String that
        // is discarded. Unlike the lookup, a 404 here is not caught.
        prepare(path(projectTeamId)).post(Entity.json(entity), String.class);
    }

    public ProjectTeamJSON absorb(@NotNull String projectTeamId, @NotNull UserGroupJSON[] entity, @NotNull Boolean absorbMembers, @Nullable FieldPartial<Partial.ProjectTeam> partial) {
        WebTarget resource = apply(partial);
        // The id is appended as given, without the segment encoding used by get, producing
        // projectteams/{id}/absorb.
        WebTarget target = resource.path(projectTeamId).path("absorb");
        // The flag is sent only when non-null, for example ?absorbMembers=true. A null omits the
        // parameter entirely.
        if(absorbMembers != null) {
            target = target.queryParam("absorbMembers", absorbMembers);
        }
        // The array of groups becomes the JSON body, and the team in the response is read back
        // through an anonymous GenericType.
        return prepare(target).method("POST", Entity.json(entity), new GenericType<ProjectTeamJSON>() {});
    }

    @NotNull
    public GroupClient getGroupsClient(@NotNull String projectTeamId) {
        // The nested client shares this client's TokenHolder, and its own constructor extends the
        // team's path with "groups".
        return new GroupClient(path(projectTeamId), container);
    }

    @NotNull
    public UserClient getUsersClient(@NotNull String projectTeamId) {
        // Targets projectteams/{id}/users through the UserClient constructor.
        return new UserClient(path(projectTeamId), container);
    }

    @NotNull
    public OwnUserClient getOwnUsersClient(@NotNull String projectTeamId) {
        // Targets projectteams/{id}/ownUsers, a separate resource from the users one above.
        return new OwnUserClient(path(projectTeamId), container);
    }

    @NotNull
    public ProjectRoleClient getProjectrolesClient(@NotNull String projectTeamId) {
        // Targets projectteams/{id}/projectroles.
        return new ProjectRoleClient(path(projectTeamId), container);
    }

    @NotNull
    public static Filter filter() {
        return new Filter();
    }

    /**
     * Response page for team listings. Field access binds the list to the "projectteams" element,
     * and BasePage is listed so that JAXB also knows that class.
     */
    @XmlRootElement(
        name = "page"
    )
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<ProjectTeamJSON> {
        @XmlElement(
            name = "projectteams"
        )
        private List<ProjectTeamJSON> projectteams;

        @NotNull
        public List<ProjectTeamJSON> getProjectteams() {
            // Delegates to getItems() so both accessors follow the same null-to-empty rule.
            return getItems();
        }

        @NotNull
        @Override
        public List<ProjectTeamJSON> getItems() {
            // A missing element leaves the field null. In that case a fresh empty list is returned
            // on each call, so anything added to it is not stored in the page.
            return projectteams != null ? projectteams : new ArrayList<>(0);
        }
    }

    public static class Filter extends BaseFilter<Filter> {
        private Filter() {
        }
    }

    /**
     * Client for projectteams/{id}/groups. Its calls do not map 404 to null or to an empty page,
     * so a missing group surfaces as an exception from the JAX-RS client.
     */
    public static class GroupClient extends BaseClient {
        private GroupClient(WebTarget idResource, TokenHolder container) {
            super(idResource.path("groups"), container);
        }

        @NotNull
        public GroupClient.Page getGroupPage(@Nullable GroupClient.Filter filter, @Nullable FieldPartial<Partial.UserGroup> partial) {
            return prepare(apply(partial, filter)).get(GroupClient.Page.class);
        }

        @NotNull
        public UserGroupJSON addGroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
            // Posts the new group as JSON to the groups root and returns the group decoded from
            // the response, shaped by the optional partial.
            return prepare(apply(partial)).post(Entity.json(entity), UserGroupJSON.class);
        }

        @NotNull
        public UserGroupJSON getGroup(@NotNull String id, @Nullable FieldPartial<Partial.UserGroup> partial) {
            // The id is appended after the partial is applied, as given and without segment
            // encoding.
            return prepare(apply(partial).path(id)).get(UserGroupJSON.class);
        }

        public void removeGroup(@NotNull String id) {
            // Defaults to keepUsers=false, which is still sent explicitly as a query parameter.
            removeGroup(id, false);
        }

        public void removeGroup(@NotNull String id, boolean keepUsers) {
            // keepUsers is always present on the DELETE URI, for example
            // groups/{id}?keepUsers=true. The response is decoded as a UserGroupJSON and ignored.
            prepare(this.path(id).queryParam("keepUsers", keepUsers)).delete(UserGroupJSON.class);
        }

        @NotNull
        public static GroupClient.Filter filter() {
            return new GroupClient.Filter();
        }

        @XmlRootElement(
            name = "page"
        )
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlSeeAlso({BasePage.class})
        public static class Page extends BasePage<UserGroupJSON> {
            @XmlElement(
                name = "groups"
            )
            private List<UserGroupJSON> groups;

            @NotNull
            public List<UserGroupJSON> getGroups() {
                return getItems();
            }

            @NotNull
            @Override
            public List<UserGroupJSON> getItems() {
                // Same null-to-empty rule as the team page, bound to the "groups" element.
                return groups != null ? groups : new ArrayList<>(0);
            }
        }

        public static class Filter extends BaseFilter<GroupClient.Filter> {
            private Filter() {
            }
        }
    }

    /**
     * Client for projectteams/{id}/users. It has the same list, add, get and remove calls as the
     * group client, but removal takes no keepUsers option.
     */
    public static class UserClient extends BaseClient {
        private UserClient(WebTarget idResource, TokenHolder container) {
            super(idResource.path("users"), container);
        }

        @NotNull
        public ProjectTeamClient.UserClient.Page getUserPage(@Nullable ProjectTeamClient.UserClient.Filter filter, @Nullable FieldPartial<Partial.User> partial) {
            return prepare(apply(partial, filter)).get(ProjectTeamClient.UserClient.Page.class);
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
            // Deletes by id as given. The response is decoded as a UserJSON and ignored.
            prepare(path(id)).delete(UserJSON.class);
        }

        @NotNull
        public static ProjectTeamClient.UserClient.Filter filter() {
            return new ProjectTeamClient.UserClient.Filter();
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

        public static class Filter extends BaseFilter<ProjectTeamClient.UserClient.Filter> {
            private Filter() {
            }
        }
    }

    /**
     * Same operations as UserClient but rooted at the "ownUsers" segment. It keeps its own Page
     * and Filter types because the page binds a different element name.
     */
    public static class OwnUserClient extends BaseClient {
        private OwnUserClient(WebTarget idResource, TokenHolder container) {
            super(idResource.path("ownUsers"), container);
        }

        @NotNull
        public ProjectTeamClient.OwnUserClient.Page getUserPage(@Nullable ProjectTeamClient.OwnUserClient.Filter filter, @Nullable FieldPartial<Partial.User> partial) {
            return prepare(apply(partial, filter)).get(ProjectTeamClient.OwnUserClient.Page.class);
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
        public static ProjectTeamClient.OwnUserClient.Filter filter() {
            return new ProjectTeamClient.OwnUserClient.Filter();
        }

        @XmlRootElement(
            name = "page"
        )
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlSeeAlso({BasePage.class})
        public static class Page extends BasePage<UserJSON> {
            // The list arrives under the "ownUsers" element, even though the field and its
            // accessor use the name users.
            @XmlElement(
                name = "ownUsers"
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

        public static class Filter extends BaseFilter<ProjectTeamClient.OwnUserClient.Filter> {
            private Filter() {
            }
        }
    }

    /**
     * Client for projectteams/{id}/projectroles, returning ProjectRoleJSON for list, add and get.
     * Errors, including 404, propagate.
     */
    public static class ProjectRoleClient extends BaseClient {
        private ProjectRoleClient(WebTarget idResource, TokenHolder container) {
            super(idResource.path("projectroles"), container);
        }

        @NotNull
        public ProjectTeamClient.ProjectRoleClient.Page getProjectRolePage(@Nullable ProjectTeamClient.ProjectRoleClient.Filter filter, @Nullable FieldPartial<Partial.ProjectRole> partial) {
            return prepare(apply(partial, filter)).get(ProjectTeamClient.ProjectRoleClient.Page.class);
        }

        @NotNull
        public ProjectRoleJSON addProjectRole(@NotNull ProjectRoleJSON entity, @Nullable FieldPartial<Partial.ProjectRole> partial) {
            return prepare(apply(partial)).post(Entity.json(entity), ProjectRoleJSON.class);
        }

        @NotNull
        public ProjectRoleJSON getProjectRole(@NotNull String id, @Nullable FieldPartial<Partial.ProjectRole> partial) {
            return prepare(apply(partial).path(id)).get(ProjectRoleJSON.class);
        }

        public void removeProjectRole(@NotNull String id) {
            prepare(path(id)).delete(ProjectRoleJSON.class);
        }

        @NotNull
        public static ProjectTeamClient.ProjectRoleClient.Filter filter() {
            return new ProjectTeamClient.ProjectRoleClient.Filter();
        }

        @XmlRootElement(
            name = "page"
        )
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlSeeAlso({BasePage.class})
        public static class Page extends BasePage<ProjectRoleJSON> {
            // Bound to the "projectroles" element. Absence is turned into an empty list by
            // getItems().
            @XmlElement(
                name = "projectroles"
            )
            private List<ProjectRoleJSON> projectroles;

            @NotNull
            public List<ProjectRoleJSON> getProjectroles() {
                return getItems();
            }

            @NotNull
            @Override
            public List<ProjectRoleJSON> getItems() {
                return projectroles != null ? projectroles : new ArrayList<>(0);
            }
        }

        public static class Filter extends BaseFilter<ProjectTeamClient.ProjectRoleClient.Filter> {
            private Filter() {
            }
        }
    }
}
