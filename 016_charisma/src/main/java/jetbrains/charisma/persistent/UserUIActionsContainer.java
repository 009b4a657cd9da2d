package jetbrains.charisma.persistent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

/**
 * The "userUIActionsContainer" bean: changes a page wants saved that its own (read-only) request
 * cannot save, e.g. a computed thumbnail. Each action runs later, one after another, in a
 * transaction of its own, on behalf of the user it was added for.
 */
public class UserUIActionsContainer {
  protected static Log log = LogFactory.getLog(UserUIActionsContainer.class);

  private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "User UI actions");
      thread.setDaemon(true);
      return thread;
    }
  });

  /**
   * Runs the action on behalf of the current user.
   */
  public void addAction(_FunctionTypes._void_P0_E0 action) {
    addActionBy(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), action);
  }

  public void addActionBy(final Entity user, final _FunctionTypes._void_P0_E0 action) {
    final BeanContainer beanContainer = WebLocalScope.getContainer();
    executor.execute(new Runnable() {
      public void run() {
        BeanContainer oldContainer = WebLocalScope.getContainerDontCreate();
        PrincipalManager principalManager = null;
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
          principalManager.setTemporaryServerPrincipal(user);
          _Txn.run(action);
        } catch (RuntimeException e) {
          if (log.isErrorEnabled()) {
            log.error("User UI action failed", e);
          }
        } finally {
          if (principalManager != null) {
            principalManager.unsetTemporaryServerPrincipal();
          }
          if (oldContainer != null) {
            WebLocalScope.setLocalBeanContainer(oldContainer);
          } else {
            WebLocalScope.removeLocalBeanContainer();
          }
        }
      }
    });
  }

  /**
   * Stops taking actions; those queued still run.
   */
  public void close() {
    executor.shutdown();
  }
}
