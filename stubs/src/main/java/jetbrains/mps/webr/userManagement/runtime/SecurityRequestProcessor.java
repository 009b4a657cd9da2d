// Stand-in for the webr web framework's user management, written from the project's callers.
package jetbrains.mps.webr.userManagement.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.mps.webr.runtime.util.StoreSessions;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * The security step of every request, asked before the other request processors: it finds who
 * the request acts for (the session's principal; else HTTP basic authentication; else the
 * "remember me" cookie; else the guest) and refuses REST requests and stored file downloads the
 * application does not allow (403 Forbidden); a page request that acts for nobody goes to the
 * login page.
 */
public abstract class SecurityRequestProcessor implements RequestProcessor {
  private Map<RequestProcessor, String> dependentRequestProcessors = Collections.emptyMap();
  private PrincipalManager principalManager;
  private SecurityNavigator securityNavigator;

  public void setPrincipalManager(PrincipalManager principalManager) {
    this.principalManager = principalManager;
  }

  public void setSecurityNavigator(SecurityNavigator securityNavigator) {
    this.securityNavigator = securityNavigator;
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> dependentRequestProcessors) {
    this.dependentRequestProcessors = dependentRequestProcessors;
  }

  /**
   * The principal of a request nobody logged in for; null when guests are not let in.
   */
  protected abstract Object doGetGuestPrincipal();

  /**
   * The principal the user name and password stand for, or null.
   */
  protected abstract Object doBasicAuthentication(String username, String password);

  protected boolean isRestAllowed(RequestUri requestUri) {
    return true;
  }

  protected boolean allowPersistentFileAccess(RequestUri requestUri) {
    return true;
  }

  /**
   * Applies to every request: it decides who the request acts for and refuses what is not
   * allowed.
   */
  public boolean isApplicable(RequestUri requestUri) {
    return true;
  }

  /**
   * Answers null when the request may go on, else the refusal.
   */
  public ResponseAction processRequest(final RequestUri requestUri) {
    final ResponseAction[] refusal = new ResponseAction[1];
    StoreSessions.run(true, false, new Runnable() {
      public void run() {
        establishPrincipal();
        String first = requestUri.getElement(0);
        if ("rest".equals(first) && !isRestAllowed(requestUri)) {
          refusal[0] = ResponseFactory.getInstance().getForbiddenResponse("REST access is not allowed");
        } else if ("_persistent".equalsIgnoreCase(first) && !allowPersistentFileAccess(requestUri)) {
          refusal[0] = ResponseFactory.getInstance().getForbiddenResponse("You have no access to this file");
        } else if (isPageForLoggedInUsers(first) && securityNavigator.getPrincipalManager().getPrincipal() == null) {
          refusal[0] = toLoginPage();
        }
      }
    });
    return refusal[0];
  }

  /**
   * Whether the request is for a page other than the login page (a page is the action of its
   * first path element).
   */
  private boolean isPageForLoggedInUsers(String first) {
    return securityNavigator != null && first.length() > 0 && BaseApplication.getCentralManager().getActionFactory(first) != null
        && !first.equalsIgnoreCase(securityNavigator.getLoginTemplate());
  }

  /**
   * Sends a user nobody logged in for to the login page, which brings the user back here.
   */
  private ResponseAction toLoginPage() {
    HttpServletRequest request = BaseApplication.getRequest();
    StringBuffer requested = request.getRequestURL();
    if (request.getQueryString() != null) {
      requested.append("?").append(request.getQueryString());
    }
    securityNavigator.saveRequestedUrl(requested.toString());
    String login = securityNavigator.getLoginTemplate();
    return ControllerOperations.getRedirectResponseAction(UrlUtil.getRootURI() + Character.toLowerCase(login.charAt(0)) + login.substring(1));
  }

  private void establishPrincipal() {
    if (principalManager == null || principalManager.getPrincipal() != null) {
      return;
    }
    HttpServletRequest request = BaseApplication.getRequest();
    String authorization = request == null ? null : request.getHeader("Authorization");
    if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      String decoded = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      if (colon >= 0) {
        Object principal = doBasicAuthentication(decoded.substring(0, colon), decoded.substring(colon + 1));
        if (principal != null) {
          actFor(principal);
          return;
        }
      }
    }
    if (securityNavigator != null) {
      Object remembered = securityNavigator.getRememberedPrincipal();
      if (remembered != null) {
        principalManager.setServerPrincipal(remembered);
        return;
      }
    }
    Object guest = doGetGuestPrincipal();
    if (guest != null) {
      actFor(guest);
    }
  }

  /**
   * The request acts for the principal without logging it in for the session.
   */
  private void actFor(Object principal) {
    principalManager.setTemporaryServerPrincipal(principal);
    BaseApplication.getRequest().setAttribute(TEMPORARY_PRINCIPAL_ATTRIBUTE, Boolean.TRUE);
  }

  /**
   * Ends what {@link #processRequest} began for the request: the principal the request acted
   * for without a login.
   */
  public void finishRequest() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request != null && principalManager != null && Boolean.TRUE.equals(request.getAttribute(TEMPORARY_PRINCIPAL_ATTRIBUTE))) {
      request.removeAttribute(TEMPORARY_PRINCIPAL_ATTRIBUTE);
      principalManager.unsetTemporaryServerPrincipal();
    }
  }

  private static final String TEMPORARY_PRINCIPAL_ATTRIBUTE = "webr.userManagement.TEMPORARY_PRINCIPAL";
}
