// Stand-in for the webr web framework's user management, written from the project's callers.
package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

/**
 * Keeps the principal (an entity) of a session as its id under the principal attribute, with a
 * logged-in flag under the logged-in attribute; temporary principals of a thread are a stack.
 */
public class PrincipalManagerImpl implements PrincipalManager {
  private final ThreadLocal<Deque<Object>> temporary = new ThreadLocal<Deque<Object>>() {
    protected Deque<Object> initialValue() {
      return new ArrayDeque<Object>();
    }
  };
  private String principalName = "webr.userManagement.PRINCIPAL";
  private String loggedInName = "webr.userManagement.LOGGED_IN";
  private ClientPrincipalManager clientPrincipalManager;

  public void setPrincipalName(String principalName) {
    this.principalName = principalName;
  }

  public String getPrincipalName() {
    return principalName;
  }

  public void setLoggedInName(String loggedInName) {
    this.loggedInName = loggedInName;
  }

  public String getLoggedInName() {
    return loggedInName;
  }

  public void setClientPrincipalManager(ClientPrincipalManager clientPrincipalManager) {
    this.clientPrincipalManager = clientPrincipalManager;
  }

  public ClientPrincipalManager getClientPrincipalManager() {
    return clientPrincipalManager;
  }

  public Object getPrincipal() {
    Deque<Object> stack = temporary.get();
    if (!stack.isEmpty()) {
      Object top = stack.peek();
      return top == NONE ? null : top;
    }
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return null;
    }
    HttpSession session = request.getSession(false);
    if (session == null) {
      return null;
    }
    Serializable id = getPrincipalRaw(session);
    return id instanceof EntityId ? toEntity((EntityId) id) : id;
  }

  public void setServerPrincipal(Object principal) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      throw new IllegalStateException("No session to log in outside request processing");
    }
    HttpSession session = request.getSession(true);
    if (principal == null) {
      session.removeAttribute(principalName);
      session.removeAttribute(loggedInName);
    } else {
      session.setAttribute(principalName, toId(principal));
      session.setAttribute(loggedInName, Boolean.TRUE);
    }
  }

  public void unsetServerPrincipal() {
    HttpServletRequest request = BaseApplication.getRequest();
    HttpSession session = request == null ? null : request.getSession(false);
    if (session != null) {
      session.removeAttribute(principalName);
      session.removeAttribute(loggedInName);
    }
  }

  public void setClientPrincipal(Object principal) {
    HttpServletResponse response = BaseApplication.getResponse();
    if (response == null) {
      throw new IllegalStateException("No browser to remember the principal in outside request processing");
    }
    String value = principal == null || clientPrincipalManager == null ? null : clientPrincipalManager.toCookieString(principal);
    Cookie cookie = new Cookie(SecurityNavigator.REMEMBER_ME_COOKIE, value == null ? "" : SecurityNavigator.encode(value));
    cookie.setMaxAge(value == null ? 0 : SecurityNavigator.REMEMBER_ME_SECONDS);
    cookie.setPath(SecurityNavigator.cookiePath());
    cookie.setHttpOnly(true);
    response.addCookie(cookie);
  }

  public void setTemporaryServerPrincipal(Object principal) {
    temporary.get().push(principal == null ? NONE : principal);
  }

  public Object unsetTemporaryServerPrincipal() {
    Deque<Object> stack = temporary.get();
    if (!stack.isEmpty()) {
      stack.pop();
    }
    if (stack.isEmpty()) {
      temporary.remove();
      return getPrincipal();
    }
    Object top = stack.peek();
    return top == NONE ? null : top;
  }

  public boolean isLoggedIn(Serializable principalId) {
    return principalId != null && getLoggedInPrincipals().contains(principalId);
  }

  public int getLoggedInCount() {
    return getLoggedInPrincipals().size();
  }

  public Set<Serializable> getLoggedInPrincipals() {
    Set<Serializable> result = new HashSet<Serializable>();
    for (HttpSession session : WebrSessionListenerImpl.getInstance().getCopiedSessions()) {
      try {
        Serializable id = getPrincipalRaw(session);
        if (id != null && Boolean.TRUE.equals(session.getAttribute(loggedInName))) {
          result.add(id);
        }
      } catch (IllegalStateException invalidated) {
        // the session ended meanwhile
      }
    }
    return result;
  }

  public Serializable getPrincipalRaw(HttpSession session) {
    Object value = session.getAttribute(principalName);
    return value instanceof Serializable ? (Serializable) value : null;
  }

  private static Serializable toId(Object principal) {
    if (principal instanceof Entity) {
      return ((Entity) principal).getId();
    }
    if (principal instanceof Serializable) {
      return (Serializable) principal;
    }
    throw new IllegalArgumentException("A principal must be an entity or serializable: " + principal);
  }

  private static Object toEntity(EntityId id) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      return null;
    }
    try {
      return session.getEntity(id);
    } catch (RuntimeException removed) {
      return null;
    }
  }

  /**
   * Stands for a null temporary principal on the stack.
   */
  private static final Object NONE = new Object();
}
