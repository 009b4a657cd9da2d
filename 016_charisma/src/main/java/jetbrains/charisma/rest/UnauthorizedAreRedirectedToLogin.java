/*
 * Response filter that turns a 401 on an anonymous GET into a temporary redirect to the login
 * page. Before redirecting, it saves the requested URI with the SecurityNavigator bean.
 */
package jetbrains.charisma.rest;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

public class UnauthorizedAreRedirectedToLogin implements ContainerResponseFilter {

  @Override
  public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
    // All three conditions must hold: status 401, no current user present, and method GET. A 401
    // on a POST, or for a signed-in user, passes through unchanged.
    if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode() && !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && isEqual(request.getMethod(), "GET")) {
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(request.getUriInfo().getRequestUri().toString());
      UrlUtil.Url url = new UrlUtil.Url();
      // The path is the login template name with its first letter lower-cased. For example, a
      // template LoginPage gives loginPage, placed under the base URL prefix.
      url.addPathElements(new String[]{StringUtils.uncapitalize(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLoginTemplate())});
      url.setUrlPrefix(UrlUtil.UrlPrefix.BASE_URL);
      // The status becomes 307 and a single Location header carries the login URL, replacing any
      // earlier Location value.
      response.setStatusInfo(Response.Status.TEMPORARY_REDIRECT);
      response.getHeaders().putSingle("Location", url.toURI().toString());
    }
  }

  private static boolean isEqual(Object left, Object right) {
    // Null-safe equality: when left is null, the result is true only if right is also null.
    return left != null ? left.equals(right) : left == right;
  }

}
