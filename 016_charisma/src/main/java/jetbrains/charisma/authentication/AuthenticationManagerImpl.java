package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.charisma.maintenance.SessionManager;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

/**
 * The "authenticationManager" bean: logs in with the tracker's own users. A login matches the
 * user with that login whose stored password (kept hashed, see PrimitiveAssociationSemantics.setHashed)
 * is the hash of the given password; banned users are refused.
 */
public class AuthenticationManagerImpl implements IAuthenticationManager {
  public AuthenticationManagerImpl() {
  }

  @Override
  public Entity authorize(LoginContext context) {
    if (context.getLogin() == null || context.getPassword() == null) {
      return null;
    }
    Entity user = UserImpl.findUser(context.getLogin());
    if (EntityOperations.equals(user, null)) {
      return null;
    }
    String stored = (String) PrimitiveAssociationSemantics.get(user, "password", String.class, null);
    if (stored == null || !stored.equals(PrimitiveAssociationSemantics.hash(context.getPassword()))) {
      return null;
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) {
      return null;
    }
    return user;
  }

  @Override
  public void logout(String location) {
    logout(location, null);
  }

  @Override
  public void logout(String location, Entity user) {
    Entity current = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (!EntityOperations.equals(user, null) && !EntityOperations.equals(user, current)) {
      // another user's sessions: they end, this browser stays where it is
      ((SessionManager) ServiceLocator.getBean("sessionManager")).invalidateSession(user);
      return;
    }
    SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
    securityNavigator.logout();
    HttpServletRequest request = BaseApplication.getRequest();
    if (request != null) {
      HttpSession session = request.getSession(false);
      if (session != null) {
        session.invalidate();
      }
    }
    // The new session remembers where to go back to after the next login.
    if (location != null && location.length() > 0) {
      securityNavigator.saveRequestedUrl(location);
    }
    if (BaseApplication.isInsideRequestProcessing()) {
      BaseApplication.getCompositeCommand().addCommand(JsResponseFactory.getJsResponseFactory().getRedirectResponse(getLoginUrl()));
    }
  }

  @Override
  public IAuthenticationManager.Logout getLogout() {
    return new IAuthenticationManager.Logout() {
      public String url() {
        return getLoginUrl();
      }
    };
  }

  /**
   * The login page under the base URL, named after the login template with a lower-case first
   * letter ("Login" is "login").
   */
  private static String getLoginUrl() {
    UrlUtil.Url url = new UrlUtil.Url();
    url.addPathElements(new String[]{StringUtils.uncapitalize(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLoginTemplate())});
    url.setUrlPrefix(UrlUtil.UrlPrefix.BASE_URL);
    return url.toURI().toString();
  }
}
