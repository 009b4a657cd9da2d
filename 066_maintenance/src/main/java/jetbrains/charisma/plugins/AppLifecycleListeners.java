package jetbrains.charisma.plugins;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.api.application.AppLifecycleListenerWithDeps;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts every application lifecycle listener bean (the scheduled jobs and the other services that
 * run while the application is up) once the application is initialised, each after the listeners
 * it depends on, and stops them in the reverse order (bean "appLifecycleListeners").
 */
@Service("appLifecycleListeners")
public class AppLifecycleListeners {
  private static final Log log = LogFactory.getLog(AppLifecycleListeners.class);

  @Autowired(required = false)
  private List<AppLifecycleListener> listeners = new ArrayList<AppLifecycleListener>();

  private final List<AppLifecycleListener> started = new ArrayList<AppLifecycleListener>();

  public void setListeners(List<AppLifecycleListener> listeners) {
    this.listeners = listeners;
  }

  /**
   * Each listener starts in a store session of its own (they read and change stored settings).
   */
  public synchronized void start() {
    for (final AppLifecycleListener listener : inStartOrder()) {
      if (log.isDebugEnabled()) {
        log.debug("Starting " + listener);
      }
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          listener.start();
        }
      });
      started.add(listener);
    }
  }

  public synchronized void stop() {
    List<AppLifecycleListener> toStop = new ArrayList<AppLifecycleListener>(started);
    Collections.reverse(toStop);
    for (AppLifecycleListener listener : toStop) {
      try {
        listener.stop();
      } catch (RuntimeException e) {
        log.error("Failed to stop " + listener, e);
      }
    }
    started.clear();
  }

  /**
   * The listeners with each one's dependencies before it (a listener named as a dependency but
   * not a bean is started too); the order is otherwise that of the beans.
   */
  private List<AppLifecycleListener> inStartOrder() {
    List<AppLifecycleListener> order = new ArrayList<AppLifecycleListener>();
    Map<AppLifecycleListener, Boolean> visited = new IdentityHashMap<AppLifecycleListener, Boolean>();
    for (AppLifecycleListener listener : listeners) {
      visit(listener, visited, order);
    }
    return order;
  }

  private static void visit(AppLifecycleListener listener, Map<AppLifecycleListener, Boolean> visited, List<AppLifecycleListener> order) {
    Boolean done = visited.get(listener);
    if (done != null) {
      if (!(done)) {
        throw new IllegalStateException("Application lifecycle listeners depend on each other in a cycle: " + listener);
      }
      return;
    }
    visited.put(listener, false);
    if (listener instanceof AppLifecycleListenerWithDeps) {
      for (AppLifecycleListener dependency : ((AppLifecycleListenerWithDeps) listener).getDependencies()) {
        visit(dependency, visited, order);
      }
    }
    visited.put(listener, true);
    order.add(listener);
  }
}
