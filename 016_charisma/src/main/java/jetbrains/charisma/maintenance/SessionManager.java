/*
 * Reports who is logged in and how many sessions and windows exist, and logs a user out by
 * invalidating every HTTP session whose principal matches that user. User data comes from the
 * principal manager bean, looked up on each call, and entities are loaded through the transient
 * entity store's thread session. Session and window counts come from the session listener
 * singleton. The peak of logged-in users and the time it was reached are kept under a lock, and
 * are raised only when getUsersCount runs.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class SessionManager extends BeanContainerAwareSingleThreadDelegatingJobProcessor {
  protected static Log log = LogFactory.getLog(SessionManager.class);

  /**
   * Pair of peak count and the milliseconds when it was reached; it starts at zero with
   * construction time, so that time is reported until a positive count is seen.
   */
  private Tuples._2<Integer, Long> maxOnlineUsersEver = MultiTuple.<Integer,Long>from(0, System.currentTimeMillis());
  private final Object maxOnlineUsersLock = new Object();

  public SessionManager() {
    super(SessionManager.class.getName());
  }

  public Iterable<Entity> getOnlineUsers() {
    // Null principals are dropped, and each remaining id is cast to EntityId and loaded through
    // the calling thread's entity session, then cast to User.
    return SetSequence.fromSet(((PrincipalManager) ServiceLocator.getBean("principalManager")).getLoggedInPrincipals()).where(new IWhereFilter<Serializable>() {
      public boolean accept(Serializable it) {
        return it != null;
      }
    }).select(new ISelector<Serializable, Entity>() {
      public Entity select(Serializable it) {
        return (Entity) DnqUtils.cast(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity((EntityId) it), "User");
      }
    });
  }

  public boolean isOnline(Entity user) {
    // A null user counts as offline instead of failing on getId.
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    return ((PrincipalManager) ServiceLocator.getBean("principalManager")).isLoggedIn(user.getId());
  }

  public int getUsersCount() {
    int c = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getLoggedInCount();
    synchronized (maxOnlineUsersLock) {
      // Strict comparison keeps the first time a peak was reached: with a peak of 5, a count of 7
      // stores (7, now), and a later 7 leaves that timestamp alone.
      if (c > maxOnlineUsersEver._0()) {
        maxOnlineUsersEver = MultiTuple.<Integer,Long>from(c, System.currentTimeMillis());
      }
    }
    return c;
  }

  public int getMaxUsersCountEver() {
    synchronized (maxOnlineUsersLock) {
      return maxOnlineUsersEver._0();
    }
  }

  public Long getMaxUsersCountEverDate() {
    synchronized (maxOnlineUsersLock) {
      return maxOnlineUsersEver._1();
    }
  }

  public int getSessionsCount() {
    return WebrSessionListenerImpl.getInstance().getSessionsCount();
  }

  public int getWindowsCount() {
    return WebrSessionListenerImpl.getInstance().getWindowsCount();
  }

  public void asyncInvalidateSession(final Entity user) {
    new Job(this) {
      @Override
      protected void execute() throws Throwable {
        // The job body wraps invalidateSession in a transaction.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            SessionManager.this.invalidateSession(user);
          }
        });
      }
    };
  }

  public void invalidateSession(final Entity user) {
    // Matches are collected first and invalidated only after the walk over the listener's sessions
    // has finished, so sessions are not invalidated mid-iteration.
    final Set<HttpSession> toInvalidate = SetSequence.fromSet(new HashSet<HttpSession>());
    try {
      WebrSessionListenerImpl.getInstance().forEach(new _FunctionTypes._return_P1_E0<Boolean, HttpSession>() {
        public Boolean invoke(HttpSession session) {
          EntityId userId = getUserId(session);
          if (userId != null && userId.equals(user.getId())) {
            SetSequence.fromSet(toInvalidate).addElement(session);
          }
          return true;
        }
      });
    } catch (Exception e) {
      // A failure while scanning is logged, and any sessions collected before it are still
      // invalidated below.
      if (log.isWarnEnabled()) {
        log.warn("Exception while invalidating http sessions", e);
      }
    }
    SetSequence.fromSet(toInvalidate).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession session) {
        // Each invalidation has its own try, so one failing session, such as one already
        // invalidated, does not stop the rest.
        try {
          session.invalidate();
        } catch (Exception e1) {
          if (log.isWarnEnabled()) {
            log.warn("Exception while invalidating http session [" + session + "]", e1);
          }
        }
      }
    });
  }

  private EntityId getUserId(HttpSession s) {
    // The raw principal stored for the session is treated as an entity id; invalidateSession skips
    // a null result.
    return (EntityId) ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipalRaw(s);
  }
}
