/*
 * Wraps the user REST resource: every call starts from a target ending in "users", optionally
 * narrows it through apply with a field partial and filter, adds path segments and query
 * parameters, hands it to prepare, and finally invokes a JAX-RS verb that reads the reply into a
 * DTO. Nested clients for per-user collections such as groups, keys, tokens and favorite projects
 * are built only through UserClient's factory methods, from the per-user target of path(parentId),
 * and reuse the same token holder. Each Page subclass maps a "page" document whose item list sits
 * under a collection-specific element name, and reports a missing list as empty.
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
import jetbrains.jetpass.rest.dto.ApprovedScopeJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON;
import jetbrains.jetpass.rest.dto.LicenseJSON;
import jetbrains.jetpass.rest.dto.PermanentTokenJSON;
import jetbrains.jetpass.rest.dto.ProfileJSON;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.RefreshTokenJSON;
import jetbrains.jetpass.rest.dto.SshPublicKeyJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.glassfish.jersey.uri.UriComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WebTarget methods return new instances rather than modifying the receiver, so each method here
 * builds its own URL from the stored target and calls never leak parameters into one another.
 */
public class UserClient extends BaseClient {

  /**
   * Delegates with a null token holder; how BaseClient treats a missing holder is decided there,
   * not here.
   */
  public UserClient(@NotNull WebTarget rootResource) {
    this(rootResource, null);
  }

  /**
   * The "users" segment is appended before BaseClient stores the target, so relative segments used
   * below such as "me", "invite" or "merge" all land beneath it.
   */
  public UserClient(@NotNull WebTarget rootResource, TokenHolder container) {
    super(rootResource.path("users"), container);
  }

  @NotNull
  public Page getUserPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.User> partial) {
    return prepare(this.apply(partial, filter)).get(Page.class);
  }

  @NotNull
  public UserJSON createUser(@NotNull UserJSON entity, @Nullable FieldPartial<Partial.User> partial) {
    // Posts to the collection root itself with no extra segment and reads the server's reply back
    // as a UserJSON.
    return prepare(apply(partial)).post(Entity.json(entity), UserJSON.class);
  }

  @Nullable
  public UserJSON getUser(@NotNull String id, @Nullable FieldPartial<Partial.User> partial) {
    return get(null, id, partial);
  }

  @Nullable
  public UserJSON getUserByName(@NotNull String id, @Nullable FieldPartial<Partial.User> partial) {
    return get("byname", id, partial);
  }

  /**
   * Shared by getUser and getUserByName; a null byproperty means the encoded id follows the base
   * target directly.
   */
  private UserJSON get(String byproperty, String id, @Nullable FieldPartial<Partial.User> partial) {
    WebTarget resource = apply(partial);
    if (byproperty != null) {
      resource = resource.path(byproperty);
    }
    // Encoding as a single path segment turns a slash inside the value into %2F, so an id such as
    // "a/b" stays one segment instead of becoming two.
    resource = resource.path(UriComponent.encode(id, UriComponent.Type.PATH_SEGMENT));
    // A typed JAX-RS get throws a WebApplicationException whenever the status is not successful,
    // which is what makes the catch below reachable.
    try {
      return prepare(resource).get(UserJSON.class);
    } catch (WebApplicationException ex) {
      // Only 404 is mapped to null; any other failure, such as 403 or 500, is rethrown unchanged
      // so callers can tell "absent" from other errors.
      if (ex.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }

  /**
   * Built with path(user) instead of apply, so no partial is sent; the successor query parameter
   * appears only when one is given.
   */
  public void deleteUser(@NotNull String user, @Nullable String successor) {
    WebTarget path = path(user);
    if (successor != null) {
      path = path.queryParam("successor", wrapObject(successor));
    }
    // The reply body is read as a String and discarded; the typed call still throws on an error
    // status.
    prepare(path).delete(String.class);
  }

  public void updateUser(@NotNull String id, @NotNull UserJSON user) {
    // Sends the whole UserJSON as the POST body to the per-user target; the textual reply is
    // ignored.
    prepare(path(id)).post(Entity.json(user), String.class);
  }

  public List<UserJSON> invite(@Nullable List<String> email, @Nullable String group, @Nullable String baseUrl, @Nullable FieldPartial<Partial.User> partial) {
    WebTarget target = apply(partial);
    // Each address becomes its own repeated "email" parameter, so ["a@x", "b@x"] yields
    // email=a@x&email=b@x; a null list adds none and so does an empty one.
    if (email != null) {for (String value : email) {target = target.queryParam("email", wrapObject(value));}}
    if (group != null) {target = target.queryParam("group", wrapObject(group));}
    if (baseUrl != null) {target = target.queryParam("baseUrl", wrapObject(baseUrl));}

    // The anonymous GenericType subclass keeps List<UserJSON> available at runtime despite erasure
    // so the reply can be read as a typed list; query parameters set earlier stay on the target
    // when "invite" is appended.
    return prepare(target.path("invite")).method("POST", new GenericType<List<UserJSON>>() {});
  }

  public UserJSON me(@Nullable FieldPartial<Partial.User> partial) {
    // Resolves the "me" segment beneath users and reads the reply as one UserJSON.
    return prepare(apply(partial).path("me")).method("GET", UserJSON.class);
  }

  public List<List<String>> getPersonalData() {
    // Passes the literal "me" in place of a user id, reusing the per-user data path for the
    // current user.
    return getPersonalData("me");
  }

  public List<List<String>> getPersonalData(@NotNull String userId) {
    // Built from the raw resource field rather than apply, so neither partial nor filter is added;
    // each row of the reply is a list of strings.
    return prepare(resource.path(userId).path("data")).get(new GenericType<List<List<String>>>() {});
  }

  public UserJSON guest(@Nullable FieldPartial<Partial.User> partial) {
    // Same pattern as me, on the "guest" segment.
    return prepare(apply(partial).path("guest")).method("GET", UserJSON.class);
  }

  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> partial) {
    WebTarget target = apply(partial);
    // Each argument is optional and omitted when null; the Integer caret goes through wrapObject
    // just like the string query.
    if (query != null) {target = target.queryParam("query", wrapObject(query));}
    if (caret != null) {target = target.queryParam("caret", wrapObject(caret));}

    return prepare(target.path("queryAssist")).method("GET", QueryAssistJSON.class);
  }

  /**
   * Each non-null criterion becomes one query parameter; a banned value of false is still sent,
   * only null leaves it out.
   */
  public UserJSON merge(@Nullable String login, @Nullable String name, @Nullable String email, @Nullable String jabber, @Nullable Boolean banned, @NotNull UserJSON[] users, @Nullable FieldPartial<Partial.User> partial) {
    WebTarget target = apply(partial);
    if (login != null) {target = target.queryParam("login", wrapObject(login));}
    if (name != null) {target = target.queryParam("name", wrapObject(name));}
    if (email != null) {target = target.queryParam("email", wrapObject(email));}
    if (jabber != null) {target = target.queryParam("jabber", wrapObject(jabber));}
    if (banned != null) {target = target.queryParam("banned", wrapObject(banned));}

    // The array of users is serialized as the JSON body of the POST to users/merge, and the single
    // merged user is read back.
    return prepare(target.path("merge")).method("POST", Entity.json(users), UserJSON.class);
  }

  public ProfileJSON verifyContact(@NotNull String userId, @NotNull ProfileJSON entity, @Nullable FieldPartial<Partial.Profile> partial) {
    // Posts the profile to users/{userId}/verifyContact and reads a ProfileJSON back, shaped by
    // the Profile partial.
    return prepare(apply(partial).path(userId).path("verifyContact")).method("POST", Entity.json(entity), ProfileJSON.class);
  }

  public void removeLocale(@NotNull String userId) {
    // apply(null) means no partial is attached before the per-user "removeLocale" segments.
    WebTarget resource = apply(null).path(userId).path("removeLocale");
    // The untyped method returns a Response, which is closed at once to release the connection
    // because its body is never read.
    prepare(resource).method("POST").close();
  }

  public UserJSON erasePersonalData(@NotNull String userId, @Nullable FieldPartial<Partial.User> partial) {
    // Uses the same "data" segment as getPersonalData, extended with "erase", and returns the user
    // as the server reports it.
    WebTarget resource = apply(partial).path(userId).path("data").path("erase");
    return prepare(resource).method("POST", UserJSON.class);
  }

  public EndUserAgreementConsentJSON acceptEndUserAgreement(@Nullable FieldPartial<Partial.EndUserAgreementConsent> partial) {
    WebTarget resource = apply(partial);
    // The body is a freshly constructed EndUserAgreementConsentJSON, so it carries only that
    // type's defaults; no user id is involved, and the path sits directly under users.
    return prepare(resource.path("endUserAgreementConsent")).method("POST", Entity.json(new EndUserAgreementConsentJSON()), EndUserAgreementConsentJSON.class);
  }

  public void revokeEndUserAgreementConsent() {
    // Deletes at the same path the accept call posts to, built from the raw resource so no partial
    // is applied.
    prepare(resource.path("endUserAgreementConsent")).delete(String.class);
  }

  @NotNull
  public UserDetailClient getUserdetailsClient(@NotNull String parentId) {
    // Every nested client gets the per-user target from path(parentId) plus this client's token
    // holder; their constructors are private, so these factories are the only way to reach them
    // from outside.
    return new UserDetailClient(path(parentId), container);
  }

  @NotNull
  public ProjectRoleClient getProjectrolesClient(@NotNull String parentId) {
    return new ProjectRoleClient(path(parentId), container);
  }

  @NotNull
  public TransitiveProjectRoleClient getTransitiveprojectrolesClient(@NotNull String parentId) {
    // Yields a read-only client: TransitiveProjectRoleClient offers only page and single-item
    // reads.
    return new TransitiveProjectRoleClient(path(parentId), container);
  }

  @NotNull
  public GroupClient getGroupsClient(@NotNull String parentId) {
    return new GroupClient(path(parentId), container);
  }

  @NotNull
  public SshPublicKeyClient getSshpublickeysClient(@NotNull String parentId) {
    return new SshPublicKeyClient(path(parentId), container);
  }

  @NotNull
  public LicenseClient getLicensesClient(@NotNull String parentId) {
    return new LicenseClient(path(parentId), container);
  }

  @NotNull
  public RefreshTokenClient getRefreshtokensClient(@NotNull String parentId) {
    // RefreshTokenClient, like ApprovedScopeClient below, offers no add operation, only listing,
    // fetching and removal.
    return new RefreshTokenClient(path(parentId), container);
  }

  @NotNull
  public PermanentTokenClient getPermanenttokensClient(@NotNull String parentId) {
    return new PermanentTokenClient(path(parentId), container);
  }

  @NotNull
  public ApprovedScopeClient getApprovedscopesClient(@NotNull String parentId) {
    return new ApprovedScopeClient(path(parentId), container);
  }

  @NotNull
  public FavoriteProjectClient getFavoriteprojectsClient(@NotNull String parentId) {
    return new FavoriteProjectClient(path(parentId), container);
  }

  @NotNull
  public static Filter filter() {
    // Returns a new Filter each call; because Filter's constructor is private, this is how callers
    // outside obtain one.
    return new Filter();
  }

  /**
   * Passes itself as BaseFilter's type parameter; it adds no members of its own.
   */
  public static class Filter extends BaseFilter<Filter> {
    private Filter() {
    }
  }

  /**
   * FIELD access makes JAXB bind the private field below directly, without needing a setter;
   * BasePage is listed so it is known to the binding context too.
   */
  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso({BasePage.class})
  public static class Page extends BasePage<UserJSON> {

    @XmlElement(name = "users")
    private List<UserJSON> users;

    @NotNull
    public List<UserJSON> getUsers() {
      // Alias for getItems, so the empty-list rule below applies here too.
      return getItems();
    }

    @Override
    @NotNull
    public List<UserJSON> getItems() {
      // When the list is present the live field is returned, so caller edits change the page; when
      // it is absent a new empty list is built on each call, so anything added to it is lost, e.g.
      // two calls on an empty page give two different empty lists.
      return users != null ? users : new ArrayList<>(0);
    }
  }

  /**
   * Serves the "userdetails" collection of one user with list, add, get and remove; there is no
   * update call.
   */
  public static class UserDetailClient extends BaseClient {

    private UserDetailClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("userdetails"), container);
    }

    @NotNull
    public Page getUserDetailPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.Details> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public DetailsJSON addUserDetail(@NotNull DetailsJSON entity, @Nullable FieldPartial<Partial.Details> partial) {
      // Posts to the collection root of the user's details and reads the created DetailsJSON back.
      return prepare(apply(partial)).post(Entity.json(entity), DetailsJSON.class);
    }

    @NotNull
    public DetailsJSON getUserDetail(@NotNull String id, @Nullable FieldPartial<Partial.Details> partial) {
      // Unlike getUser, a 404 is not mapped to null here, so a missing detail surfaces as the
      // exception from the typed get.
      return prepare(apply(partial).path(id)).get(DetailsJSON.class);
    }

    public void removeUserDetail(@NotNull String id) {
      // The reply is read as DetailsJSON and discarded; only an error status shows up, as an
      // exception.
      prepare(path(id)).delete(DetailsJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    /**
     * Same page shape as UserClient.Page, but its items come from the "userdetails" element.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<DetailsJSON> {

      @XmlElement(name = "userdetails")
      private List<DetailsJSON> userdetails;

      @NotNull
      public List<DetailsJSON> getUserdetails() {
        return getItems();
      }

      @Override
      @NotNull
      public List<DetailsJSON> getItems() {
        // Same rule as UserClient.Page: live list when present, fresh empty list otherwise.
        return userdetails != null ? userdetails : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "projectroles" collection with list, add, get and remove on ProjectRoleJSON
   * entities.
   */
  public static class ProjectRoleClient extends BaseClient {

    private ProjectRoleClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("projectroles"), container);
    }

    @NotNull
    public Page getProjectRolePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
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
      // As with the other remove calls, the typed reply is read and dropped.
      prepare(path(id)).delete(ProjectRoleJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<ProjectRoleJSON> {

      @XmlElement(name = "projectroles")
      private List<ProjectRoleJSON> projectroles;

      @NotNull
      public List<ProjectRoleJSON> getProjectroles() {
        return getItems();
      }

      @Override
      @NotNull
      public List<ProjectRoleJSON> getItems() {
        return projectroles != null ? projectroles : new ArrayList<>(0);
      }
    }
  }

  /**
   * Reads the "transitiveprojectroles" collection using the same ProjectRoleJSON type and
   * Partial.ProjectRole as ProjectRoleClient, but exposes no add or remove.
   */
  public static class TransitiveProjectRoleClient extends BaseClient {

    private TransitiveProjectRoleClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("transitiveprojectroles"), container);
    }

    @NotNull
    public Page getTransitiveProjectRolePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public ProjectRoleJSON getTransitiveProjectRole(@NotNull String id, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      return prepare(apply(partial).path(id)).get(ProjectRoleJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<ProjectRoleJSON> {

      // Differs from ProjectRoleClient.Page only in the element name it binds,
      // "transitiveprojectroles".
      @XmlElement(name = "transitiveprojectroles")
      private List<ProjectRoleJSON> transitiveprojectroles;

      @NotNull
      public List<ProjectRoleJSON> getTransitiveprojectroles() {
        return getItems();
      }

      @Override
      @NotNull
      public List<ProjectRoleJSON> getItems() {
        return transitiveprojectroles != null ? transitiveprojectroles : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "groups" collection; entities are UserGroupJSON, and the page binds the
   * "groups" element.
   */
  public static class GroupClient extends BaseClient {

    private GroupClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("groups"), container);
    }

    @NotNull
    public Page getGroupPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.UserGroup> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public UserGroupJSON addGroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
      // Posts the group entity to the user's groups root and returns the server's version of it.
      return prepare(apply(partial)).post(Entity.json(entity), UserGroupJSON.class);
    }

    @NotNull
    public UserGroupJSON getGroup(@NotNull String id, @Nullable FieldPartial<Partial.UserGroup> partial) {
      return prepare(apply(partial).path(id)).get(UserGroupJSON.class);
    }

    public void removeGroup(@NotNull String id) {
      prepare(path(id)).delete(UserGroupJSON.class);
    }

    @NotNull
    public static Filter filter() {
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

      @XmlElement(name = "groups")
      private List<UserGroupJSON> groups;

      @NotNull
      public List<UserGroupJSON> getGroups() {
        return getItems();
      }

      @Override
      @NotNull
      public List<UserGroupJSON> getItems() {
        return groups != null ? groups : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "sshpublickeys" collection with list, add, get and remove.
   */
  public static class SshPublicKeyClient extends BaseClient {

    private SshPublicKeyClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("sshpublickeys"), container);
    }

    @NotNull
    public Page getSshPublicKeyPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.SshPublicKey> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public SshPublicKeyJSON addSshPublicKey(@NotNull SshPublicKeyJSON entity, @Nullable FieldPartial<Partial.SshPublicKey> partial) {
      return prepare(apply(partial)).post(Entity.json(entity), SshPublicKeyJSON.class);
    }

    @NotNull
    public SshPublicKeyJSON getSshPublicKey(@NotNull String id, @Nullable FieldPartial<Partial.SshPublicKey> partial) {
      return prepare(apply(partial).path(id)).get(SshPublicKeyJSON.class);
    }

    public void removeSshPublicKey(@NotNull String id) {
      prepare(path(id)).delete(SshPublicKeyJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<SshPublicKeyJSON> {

      // Bound from the "sshpublickeys" element; null when the reply has none, which getItems
      // reports as empty.
      @XmlElement(name = "sshpublickeys")
      private List<SshPublicKeyJSON> sshpublickeys;

      @NotNull
      public List<SshPublicKeyJSON> getSshpublickeys() {
        return getItems();
      }

      @Override
      @NotNull
      public List<SshPublicKeyJSON> getItems() {
        return sshpublickeys != null ? sshpublickeys : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "licenses" collection with list, add, get and remove on LicenseJSON
   * entities.
   */
  public static class LicenseClient extends BaseClient {

    private LicenseClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("licenses"), container);
    }

    @NotNull
    public Page getLicensePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.License> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public LicenseJSON addLicense(@NotNull LicenseJSON entity, @Nullable FieldPartial<Partial.License> partial) {
      return prepare(apply(partial)).post(Entity.json(entity), LicenseJSON.class);
    }

    @NotNull
    public LicenseJSON getLicense(@NotNull String id, @Nullable FieldPartial<Partial.License> partial) {
      return prepare(apply(partial).path(id)).get(LicenseJSON.class);
    }

    public void removeLicense(@NotNull String id) {
      prepare(path(id)).delete(LicenseJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<LicenseJSON> {

      // Bound from the "licenses" element of the page document.
      @XmlElement(name = "licenses")
      private List<LicenseJSON> licenses;

      @NotNull
      public List<LicenseJSON> getLicenses() {
        return getItems();
      }

      @Override
      @NotNull
      public List<LicenseJSON> getItems() {
        return licenses != null ? licenses : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "refreshtokens" collection; tokens here can be listed, fetched and removed
   * only.
   */
  public static class RefreshTokenClient extends BaseClient {

    private RefreshTokenClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("refreshtokens"), container);
    }

    @NotNull
    public Page getRefreshTokenPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.RefreshToken> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public RefreshTokenJSON getRefreshToken(@NotNull String id, @Nullable FieldPartial<Partial.RefreshToken> partial) {
      return prepare(apply(partial).path(id)).get(RefreshTokenJSON.class);
    }

    public void removeRefreshToken(@NotNull String id) {
      // The typed delete reads the reply as RefreshTokenJSON and discards it; an error status
      // throws.
      prepare(path(id)).delete(RefreshTokenJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<RefreshTokenJSON> {

      @XmlElement(name = "refreshtokens")
      private List<RefreshTokenJSON> refreshtokens;

      @NotNull
      public List<RefreshTokenJSON> getRefreshtokens() {
        return getItems();
      }

      @Override
      @NotNull
      public List<RefreshTokenJSON> getItems() {
        return refreshtokens != null ? refreshtokens : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "permanenttokens" collection; unlike refresh tokens, new ones can be posted
   * with addPermanentToken.
   */
  public static class PermanentTokenClient extends BaseClient {

    private PermanentTokenClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("permanenttokens"), container);
    }

    @NotNull
    public Page getPermanentTokenPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.PermanentToken> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public PermanentTokenJSON addPermanentToken(@NotNull PermanentTokenJSON entity, @Nullable FieldPartial<Partial.PermanentToken> partial) {
      // The created PermanentTokenJSON returned by the server is the only place the caller
      // receives what the server sends back for the new token.
      return prepare(apply(partial)).post(Entity.json(entity), PermanentTokenJSON.class);
    }

    @NotNull
    public PermanentTokenJSON getPermanentToken(@NotNull String id, @Nullable FieldPartial<Partial.PermanentToken> partial) {
      return prepare(apply(partial).path(id)).get(PermanentTokenJSON.class);
    }

    public void removePermanentToken(@NotNull String id) {
      prepare(path(id)).delete(PermanentTokenJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<PermanentTokenJSON> {

      @XmlElement(name = "permanenttokens")
      private List<PermanentTokenJSON> permanenttokens;

      @NotNull
      public List<PermanentTokenJSON> getPermanenttokens() {
        return getItems();
      }

      @Override
      @NotNull
      public List<PermanentTokenJSON> getItems() {
        return permanenttokens != null ? permanenttokens : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "approvedscopes" collection with list, get and remove only.
   */
  public static class ApprovedScopeClient extends BaseClient {

    private ApprovedScopeClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("approvedscopes"), container);
    }

    @NotNull
    public Page getApprovedScopePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.ApprovedScope> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public ApprovedScopeJSON getApprovedScope(@NotNull String id, @Nullable FieldPartial<Partial.ApprovedScope> partial) {
      return prepare(apply(partial).path(id)).get(ApprovedScopeJSON.class);
    }

    public void removeApprovedScope(@NotNull String id) {
      prepare(path(id)).delete(ApprovedScopeJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<ApprovedScopeJSON> {

      // Bound from the "approvedscopes" element; missing means empty via getItems.
      @XmlElement(name = "approvedscopes")
      private List<ApprovedScopeJSON> approvedscopes;

      @NotNull
      public List<ApprovedScopeJSON> getApprovedscopes() {
        return getItems();
      }

      @Override
      @NotNull
      public List<ApprovedScopeJSON> getItems() {
        return approvedscopes != null ? approvedscopes : new ArrayList<>(0);
      }
    }
  }

  /**
   * Serves the user's "favoriteprojects" collection, whose items are ProjectJSON entities shaped
   * by Partial.Project.
   */
  public static class FavoriteProjectClient extends BaseClient {

    private FavoriteProjectClient(WebTarget idResource, TokenHolder container) {
      super(idResource.path("favoriteprojects"), container);
    }

    @NotNull
    public Page getFavoriteProjectPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.Project> partial) {
      return prepare(this.apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public ProjectJSON addFavoriteProject(@NotNull ProjectJSON entity, @Nullable FieldPartial<Partial.Project> partial) {
      // Posts the project entity to the favorites root and returns the ProjectJSON the server
      // replies with.
      return prepare(apply(partial)).post(Entity.json(entity), ProjectJSON.class);
    }

    @NotNull
    public ProjectJSON getFavoriteProject(@NotNull String id, @Nullable FieldPartial<Partial.Project> partial) {
      return prepare(apply(partial).path(id)).get(ProjectJSON.class);
    }

    public void removeFavoriteProject(@NotNull String id) {
      // Removes the favorite entry by id; the typed reply is read as ProjectJSON and dropped.
      prepare(path(id)).delete(ProjectJSON.class);
    }

    @NotNull
    public static Filter filter() {
      return new Filter();
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<ProjectJSON> {

      @XmlElement(name = "favoriteprojects")
      private List<ProjectJSON> favoriteprojects;

      @NotNull
      public List<ProjectJSON> getFavoriteprojects() {
        return getItems();
      }

      @Override
      @NotNull
      public List<ProjectJSON> getItems() {
        // Same fallback as every page here: the bound list or a fresh empty one.
        return favoriteprojects != null ? favoriteprojects : new ArrayList<>(0);
      }
    }
  }
}
