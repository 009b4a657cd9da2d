// Stand-in for the webr web framework's user management, written from the project's callers.
package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Who the current request (or the current thread) acts for.
 */
public interface PrincipalManager {
  /**
   * The principal of this thread: the temporary one if set, else that of the session.
   */
  Object getPrincipal();

  /**
   * Logs the principal in for the session of the current request.
   */
  void setServerPrincipal(Object principal);

  void unsetServerPrincipal();

  /**
   * Remembers the principal in the browser of the current request (the "remember me" cookie, made
   * by the client principal manager) so that later sessions log it in again; null forgets it.
   */
  void setClientPrincipal(Object principal);

  /**
   * Makes this thread act for the principal until {@link #unsetTemporaryServerPrincipal()};
   * calls nest.
   */
  void setTemporaryServerPrincipal(Object principal);

  /**
   * Ends the innermost temporary principal; answers the principal the thread acts for then.
   */
  Object unsetTemporaryServerPrincipal();

  boolean isLoggedIn(Serializable principalId);

  int getLoggedInCount();

  Set<Serializable> getLoggedInPrincipals();

  /**
   * The id of the principal logged in in the session, or null.
   */
  Serializable getPrincipalRaw(HttpSession session);
}
