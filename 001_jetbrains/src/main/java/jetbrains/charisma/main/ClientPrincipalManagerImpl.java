/*
 * Converts a user principal into a cookie value of the form password:login, and turns such a value
 * back into a user entity by passing the login and password to the userService bean's cookie
 * login.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.ClientPrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ClientPrincipalManagerImpl implements ClientPrincipalManager {
   
  public ClientPrincipalManagerImpl() {
    super();
  }
  public String toCookieString(Object principal) {
    // Casts the principal to a User entity before building the value.
    return this.toCookieString_internal(DnqUtils.cast(principal, "User"));
  }
  
  private String toCookieString_internal(Entity principal) {
    String cookieValue = null;
    if(principal != null) {
      cookieValue = (String)PrimitiveAssociationSemantics.get(principal, "password", String.class, null) + ":" + (String)PrimitiveAssociationSemantics.get(principal, "login", String.class, "<no user>");
    }
    return cookieValue;
  }
  
  public Object fromCookieString(String cookieValue) {
    Entity principal = null;
    if(cookieValue != null) {
      // The limit of 2 splits only at the first colon, so "abc:jo:e" gives password "abc" and
      // login "jo:e".
      String[] array = cookieValue.split(":", 2);
      // A value with no colon yields one element and leaves the principal null.
      if(array.length == 2) {
        String password = array[0];
        String login = array[1];
        principal = ((UserService)ServiceLocator.getBean("userService")).loginUserUsingCookies(login, password);
      }
    }
    // Null for a null or colonless cookie; otherwise whatever loginUserUsingCookies returns.
    return principal;
  }
}
