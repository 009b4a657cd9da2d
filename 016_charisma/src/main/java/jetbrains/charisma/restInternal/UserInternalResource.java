/*
 * Exposes two internal REST endpoints under /userInternal, with every call wrapped by
 * @Transactional and answers produced as UTF-8 XML or JSON. A POST to /logout hands the caller's
 * location to the "authenticationManager" bean and replies with an empty text body. A PUT to
 * /profile/{flag} first requires a logged-in user, then loads the current user entity and runs the
 * profile-update check on it.
 */
package jetbrains.charisma.restInternal;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.rest.CanUpdateProfileSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/userInternal")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class UserInternalResource implements Resource {
  @POST
  @Path("/logout")
  public Response post_Logout(@QueryParam("location") String location) {
    {
      UserInternalResource.this.logout(location);
    }
    // A 204 No Content reply carries no body, so the text/plain type only labels the empty
    // response.
    return Response.noContent().type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
  }

  @PUT
  @Path("/profile/{flag}")
  public Response put_ProfileFlag(@PathParam("flag") String flag, @QueryParam("value") boolean value) {
    {
      // The login check runs before profileFlag, so an anonymous caller fails here and never
      // reaches the current-user lookup.
      IsLoggedInSecurityConstraint.check();
      return UserInternalResource.this.profileFlag(flag, value);
    }
  }

  // Services
  private static void logout(String location) {
    IAuthenticationManager em = (IAuthenticationManager) ServiceLocator.getBean("authenticationManager");
    em.logout(location, null);
  }

  private static Response profileFlag(String flag, boolean value) {
    CurrentUserProvider currentUser = (CurrentUserProvider) ServiceLocator.getBean("currentUser");
    Entity user = currentUser.get();
    // The check is applied to the user found in this request, so the permission is judged for the
    // caller and not for any user named in the request.
    CanUpdateProfileSecurityConstraint.check(user);
    return Response.status(Response.Status.NOT_FOUND).build();
  }
}
