package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.controller.BaseApplication;

/**
 * Keeps each user's choice between ordering searches without an explicit sort by relevance or by
 * update time. Relevance is the default. A user with a stored profile keeps the choice in the
 * profile, stored as the "sortByUpdated" flag (unset means relevance). The guest, system and
 * service users have no stored profile: as for their other profile settings, the choice lives in
 * the current HTTP session, or in this bean when there is no session.
 */
public class UserDefaultSortImpl implements UserDefaultSort {
  private static final String PROFILE_PROPERTY = "sortByUpdated";
  private static final String SESSION_ATTRIBUTE = UserDefaultSortImpl.class.getName() + ".sortByUpdated";

  private volatile boolean noSessionSortByUpdated;

  @Override
  public boolean isRelevance(Entity user) {
    if (hasPersistentProfile(user)) {
      Entity profile = AssociationSemantics.getToOne(user, "profile");
      return !Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(profile, PROFILE_PROPERTY, Boolean.class, null));
    }
    HttpSession session = getSession();
    if (session == null) {
      return !noSessionSortByUpdated;
    }
    return !Boolean.TRUE.equals(session.getAttribute(SESSION_ATTRIBUTE));
  }

  @Override
  public void setSortingByRelevance(Entity user, boolean relevance) {
    if (hasPersistentProfile(user)) {
      Entity profile = AssociationSemantics.getToOne(user, "profile");
      PrimitiveAssociationSemantics.set(profile, PROFILE_PROPERTY, Boolean.valueOf(!relevance), Boolean.class);
      return;
    }
    HttpSession session = getSession();
    if (session == null) {
      noSessionSortByUpdated = !relevance;
    } else {
      session.setAttribute(SESSION_ATTRIBUTE, Boolean.valueOf(!relevance));
    }
  }

  /**
   * The same rule as the user profile service: guest, system and service users have no stored
   * profile.
   */
  private static boolean hasPersistentProfile(Entity user) {
    UserImpl userImpl = DnqUtils.<UserImpl>getPersistentClassInstance(user, "User");
    return !userImpl.isGuest(user) && !userImpl.isSystem(user) && !userImpl.isService(user);
  }

  private static HttpSession getSession() {
    HttpServletRequest request = BaseApplication.getRequest();
    return request == null ? null : request.getSession();
  }
}
