/*
 * Serves JAX-RS endpoints under /user that return XML or JSON inside a transaction: the current
 * user, another user's profile and saved queries, and login. Path segments named {user} are
 * resolved to entities by the "userByLogin" transformer before a method body runs. Each read of
 * another user checks login first and profile access second.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class UserResource implements Resource {

  /** 
   * Path: user/current 
   */
  @GET
  @Path("/current")
  public User get_Current(
    @QueryParam("fields") String fields
  ) {
    // Permissions are included only when fields contains the substring "permissions", so
    // fields=name,permissions turns them on and a missing parameter turns them off; no login check
    // is made here.
    return new User(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), fields != null && fields.contains("permissions"));
  }

  /** 
   * Path: user/{user} 
   */
  @GET
  @Path("/{user}")
  public User get_User(
    @PathParam("user") @Transformer("userByLogin") Entity user
  ) {
    // The login check comes first, so an anonymous caller fails there before the profile check
    // runs against the target user.
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);
    return new User(user, false);
  }

  /** 
   * Path: user/{user}/filter 
   */
  @GET
  @Path("/{user}/filter")
  public List<Query> get_UserFilter(
    @PathParam("user") @Transformer("userByLogin") Entity user
  ) {
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);
    // Each saved query of the target user is wrapped in a Query and collected into a new list; a
    // user with no saved queries gives an empty list.
    return ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).select(new ISelector<Entity, Query>() {
      public Query select(Entity sq) {
        return new Query(sq);
      }
    }));
  }

  /** 
   * Path: user/login 
   */
  @POST
  @Path("/login")
  public String post_Login(
    @QueryParam("login") String login,
    @QueryParam("password") String password
  ) {
    // Both parameters must be present before any user lookup or authentication is attempted.
    ResponseUtil.isRequired("login", login);
    ResponseUtil.isRequired("password", password);
    Entity current = ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get();
    // If the session already holds a user whose login equals the requested one, that user is
    // logged in again through the security navigator without going through the authentication
    // manager.
    if (!(EntityOperations.equals(current, null)) && PrimitiveAssociationSemantics.get(current, "login", String.class, "<no user>").equals(login)) {
      ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(current, true);
    } else {
      Entity user = ((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(login, password));
      // A null result from authorize yields a Forbidden error with a fixed message.
      if (login == null || EntityOperations.equals(user, null)) {
        throw new ForbiddenException("Incorrect login or password.");
      }
      ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(user, true);
    }
    // Success is reported as a fixed XML string rather than as a serialized bean.
    return "<login>ok</login>";
  }

  /** 
   * Path: user/bylogin/{user} 
   */
  @GET
  @Path("/bylogin/{user}")
  public User get_ByloginUser(
    @PathParam("user") @Transformer("userByLogin") Entity user
  ) {
    // Same checks and response as get_User, reached through the /bylogin/{user} path.
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);
    return new User(user, false);
  }

  /** 
   * Path: user/filters/{user} 
   */
  @GET
  @Path("/filters/{user}")
  public List<Query> get_FiltersUser(
    @PathParam("user") @Transformer("userByLogin") Entity user
  ) {
    // Same checks and result list as get_UserFilter, reached through /filters/{user}.
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);
    return ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).select(new ISelector<Entity, Query>() {
      public Query select(Entity sq) {
        return new Query(sq);
      }
    }));
  }

}
