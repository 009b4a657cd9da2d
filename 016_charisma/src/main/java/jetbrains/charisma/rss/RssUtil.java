package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Who reads the RSS feeds: the logged-in user (a reader may log in with HTTP basic
 * authentication), else the guest, unless the guest is banned.
 */
public class RssUtil {
  private RssUtil() {
  }

  private static CurrentUserProvider currentUser() {
    return (CurrentUserProvider) ServiceLocator.getBean("currentUser");
  }

  private static boolean isBanned(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user);
  }

  /**
   * Logs the guest in when nobody is logged in; answers whether somebody (who is not banned) is
   * logged in then.
   */
  public static boolean loginGuestIfNullIsLogged() {
    if (!currentUser().isPresent()) {
      Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      if (EntityOperations.equals(guest, null) || isBanned(guest)) {
        return false;
      }
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(guest);
    }
    return isFeedAccessible();
  }

  /**
   * Whether the reader must log in: nobody is logged in, or only the banned guest.
   */
  public static boolean feedRequiresAuthentication() {
    return !isFeedAccessible();
  }

  /**
   * Whether a user who is not banned reads the feed.
   */
  public static boolean isFeedAccessible() {
    Entity user = currentUser().get();
    return !EntityOperations.equals(user, null) && !isBanned(user);
  }
}
