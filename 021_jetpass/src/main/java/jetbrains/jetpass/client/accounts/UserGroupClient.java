/*
 * Wraps the user service's REST calls on groups: it lists pages, creates, reads, updates and
 * deletes groups, merges several groups into one, and reads the root group. Each call prepares a
 * target and sends or reads JSON. ProjectRoleClient, SubgroupClient and UserClient have private
 * constructors, so they are made only through the three get...Client methods, each built on the
 * target of one group id. Page maps the list response, and Filter is obtained only from filter().
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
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
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client for the "usergroups" collection and the collections under one group: its project roles,
 * its subgroups and its users. Every nested client shares this client's token holder.
 */
public class UserGroupClient extends BaseClient {

  public UserGroupClient(@NotNull WebTarget rootResource) {
    // Passes no token holder.
    this(rootResource, null);
  }

  public UserGroupClient(@NotNull WebTarget rootResource, TokenHolder container) {
    // Every request of this client is addressed below the usergroups path of the given root.
    super(rootResource.path("usergroups"), container);
  }

  @NotNull
  public Page getUserGroupPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.UserGroup> partial) {
    // The response body is read as a Page, whose items fall back to an empty list when the
    // usergroups element is missing.
    return prepare(apply(partial, filter)).get(Page.class);
  }

  @NotNull
  public UserGroupJSON createUserGroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
    // The group is posted as JSON to the collection, and the created group comes back in the
    // requested partial form.
    return prepare(apply(partial)).post(Entity.json(entity), UserGroupJSON.class);
  }

  /**
   * Null when the service answers 404; any other failure is rethrown.
   */
  @Nullable
  public UserGroupJSON getUserGroup(@NotNull String userGroupId, @Nullable FieldPartial<Partial.UserGroup> partial) {
    try {
      // Only a WebApplicationException is examined below; other runtime failures pass straight
      // through.
      return prepare(HubClientUtilKt.id(apply(partial), userGroupId)).get(UserGroupJSON.class);
    } catch (WebApplicationException ex) {
      if (ex.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }

  /**
   * Updates are sent as a POST to usergroups/{id}; the response body is read and dropped.
   */
  public void updateUserGroup(@NotNull String userGroupId, @NotNull UserGroupJSON entity) {
    // Asking for a typed body makes JAX-RS throw a WebApplicationException on a non-success
    // status, so a failed update surfaces as an exception.
    prepare(path(userGroupId)).post(Entity.json(entity), String.class);
  }

  /**
   * The successor, when given, is the group that takes over what the deleted group held.
   */
  public void deleteUserGroup(@NotNull String userGroupId, @Nullable String successor) {
    // WebTarget is immutable: queryParam returns a new target, so the result must be reassigned or
    // the parameter is lost.
    WebTarget target = path(userGroupId);
    if (successor != null) {
      target = target.queryParam("successor", wrapObject(successor));
    }
    // Without a successor, the request carries no successor parameter at all.
    prepare(target).delete(String.class);
  }

  /**
   * The root group, which every group descends from.
   */
  @NotNull
  public UserGroupJSON root(@Nullable FieldPartial<Partial.UserGroup> partial) {
    return prepare(apply(partial).path("root")).get(UserGroupJSON.class);
  }

  /**
   * Merges the groups of the body into one. Each non-null argument sets that property of the
   * merged group; null ones are left out of the request.
   */
  @NotNull
  public UserGroupJSON merge(@Nullable String name, @Nullable String description, @Nullable Boolean authJoin, @Nullable String projectUUID,
                             @Nullable String parentGroupUUID, @NotNull UserGroupJSON[] groups, @Nullable FieldPartial<Partial.UserGroup> partial) {
    WebTarget target = apply(partial);
    // Reassigned for the same reason as in deleteUserGroup; for example, name "QA" alone yields
    // only ?name=... on the request.
    if (name != null) {target = target.queryParam("name", wrapObject(name));}
    if (description != null) {target = target.queryParam("description", wrapObject(description));}
    if (authJoin != null) {target = target.queryParam("authJoin", wrapObject(authJoin));}
    if (projectUUID != null) {target = target.queryParam("projectUUID", wrapObject(projectUUID));}
    if (parentGroupUUID != null) {target = target.queryParam("parentGroupUUID", wrapObject(parentGroupUUID));}
    // The query parameters set above stay on the target when merge is appended to its path, and
    // the groups array is sent as the JSON body.
    return prepare(target.path("merge")).post(Entity.json(groups), UserGroupJSON.class);
  }

  @NotNull
  public ProjectRoleClient getProjectrolesClient(@NotNull String parentId) {
    // For parentId "g1", the nested client addresses usergroups/g1/projectroles.
    return new ProjectRoleClient(path(parentId), container);
  }

  @NotNull
  public SubgroupClient getSubgroupsClient(@NotNull String parentId) {
    return new SubgroupClient(path(parentId), container);
  }

  @NotNull
  public UserClient getUsersClient(@NotNull String parentId) {
    return new UserClient(path(parentId), container);
  }

  @NotNull
  public static Filter filter() {
    // The only way to get a Filter, since its constructor is private.
    return new Filter();
  }

  public static class Filter extends BaseFilter<Filter> {
    private Filter() {
    }
  }

  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso({BasePage.class})
  public static class Page extends BasePage<UserGroupJSON> {
    // With FIELD access, JAXB fills this field directly from the usergroups element, so it needs
    // no setter.
    @XmlElement(name = "usergroups")
    private List<UserGroupJSON> usergroups;

    @NotNull
    public List<UserGroupJSON> getUsergroups() {
      return getItems();
    }

    @NotNull
    @Override
    public List<UserGroupJSON> getItems() {
      // A missing element yields a new empty list, which is not stored in the field.
      return usergroups != null ? usergroups : new ArrayList<>(0);
    }
  }

  /**
   * The project roles of one group: usergroups/{id}/projectroles.
   */
  public static class ProjectRoleClient extends BaseClient {
    private ProjectRoleClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("projectroles"), container);
    }

    @NotNull
    public ProjectRoleJSON addProjectRole(@NotNull ProjectRoleJSON entity, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      // The role is posted as JSON to this group's projectroles collection.
      return prepare(apply(partial)).post(Entity.json(entity), ProjectRoleJSON.class);
    }

    public void removeProjectRole(@NotNull String id) {
      // The role id is appended to the projectroles path, so only the link under this group is
      // deleted.
      prepare(path(id)).delete(String.class);
    }
  }

  /**
   * The subgroups of one group: usergroups/{id}/subgroups.
   */
  public static class SubgroupClient extends BaseClient {
    private SubgroupClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("subgroups"), container);
    }

    @NotNull
    public UserGroupJSON addSubgroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
      return prepare(apply(partial)).post(Entity.json(entity), UserGroupJSON.class);
    }

    public void removeSubgroup(@NotNull String id) {
      // The subgroup id is appended to the subgroups path of this group.
      prepare(path(id)).delete(String.class);
    }
  }

  /**
   * The users of one group: usergroups/{id}/users.
   */
  public static class UserClient extends BaseClient {
    private UserClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("users"), container);
    }

    @NotNull
    public UserJSON addUser(@NotNull UserJSON entity, @Nullable FieldPartial<Partial.User> partial) {
      return prepare(apply(partial)).post(Entity.json(entity), UserJSON.class);
    }

    public void removeUser(@NotNull String id) {
      // The user id is appended to the users path of this group.
      prepare(path(id)).delete(String.class);
    }
  }
}
