package jetbrains.charisma.persistence.user;

import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Security;

/**
 * The "currentUser" bean: the user the current request (or the current thread, for a temporary
 * principal) acts for, as the principal manager knows it. A guest who browses without logging in
 * is the principal "guest" set by the security request processor, so a present user may be the
 * guest; no user is present outside a request and outside a temporary principal.
 */
public class CurrentUserProvider {
  private PrincipalManager principalManager;

  public void setPrincipalManager(PrincipalManager principalManager) {
    this.principalManager = principalManager;
  }

  private PrincipalManager getPrincipalManager() {
    if (principalManager == null) {
      principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
    }
    return principalManager;
  }

  /**
   * The user entity this thread acts for, or null when no user is present.
   */
  public Entity get() {
    Object principal = getPrincipalManager().getPrincipal();
    return principal instanceof Entity ? (Entity) principal : null;
  }

  /**
   * Whether any user (the guest included) is known for this thread.
   */
  public boolean isPresent() {
    return get() != null;
  }

  /**
   * True for the guest user, and when nobody is present: an anonymous thread gets no more than
   * the guest does.
   */
  public boolean isGuest() {
    Entity user = get();
    return user == null || ((Security) ServiceLocator.getBean("security")).isGuest(user);
  }

  /**
   * The general profile of the current user (time zone, date format, locale, ...); users without
   * a stored profile get the in-memory one of their session.
   */
  public GeneralUserProfile getGeneralProfile() {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(get());
  }
}
