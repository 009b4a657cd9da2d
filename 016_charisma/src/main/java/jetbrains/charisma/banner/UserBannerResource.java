/*
 * REST endpoints under /user/banner that share the bannerHeader bean. Logged-in users fetch the
 * banner text and report the checksum they saw. Administrators point the banner at a file and
 * reload it. Each request runs inside a transaction.
 */
package jetbrains.charisma.banner;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/user/banner")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class UserBannerResource extends Object implements Resource {

  @POST
  public Response post(@QueryParam("checksum") final long checksum) {
    IsLoggedInSecurityConstraint.check();
    ((BannerHeader) ServiceLocator.getBean("bannerHeader"))
      .rememberSeenBanner(checksum);
    return Response.ok("ok").build();
  }

  @POST
  @Path("/reload")
  public Response post_Reload(@QueryParam("path") final String path) {
    IsRootAndNotHostedSecurityConstraint.check();
    // A null or empty path keeps the current property, so the reload re-reads the same file.
    if (path != null && path.length() > 0) {
      ((BannerHeader) ServiceLocator.getBean("bannerHeader"))
        .updatePath(path);
    }
    ((BannerHeader) ServiceLocator.getBean("bannerHeader"))
      .updateContent();
    return Response.ok("ok").build();
  }

  @GET
  @Path("/content")
  @Produces("application/json;charset=UTF-8")
  public BannerBean get_Content() {
    IsLoggedInSecurityConstraint.check();
    // A fresh bean is built for each request, so its text reflects the calling user's seen state.
    return new BannerBean();
  }
}
