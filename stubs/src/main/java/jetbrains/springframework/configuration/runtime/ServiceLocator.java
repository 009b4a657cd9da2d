// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static access to the beans of the program's Spring context. The program initialises it once with
 * an {@link IServiceLocator} (which creates the context); from then on beans are looked up by
 * name from anywhere.
 */
public final class ServiceLocator {
  private static volatile IServiceLocator locator;

  /**
   * Listeners already told about initialisation; a listener is notified once, however often
   * {@link #fireLocalAfterInit()} runs.
   */
  private static final Set<ServiceLocatorListener> notifiedListeners =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ServiceLocatorListener, Boolean>()));

  private ServiceLocator() {
  }

  /**
   * Makes the given locator the source of beans and lets it create its context. The locator is in
   * place while the context starts, so beans may look up other beans as they are created. When
   * the context fails to start, the locator is dropped again and the failure is rethrown.
   */
  public static synchronized void init(IServiceLocator serviceLocator) {
    locator = serviceLocator;
    try {
      serviceLocator.init();
    } catch (RuntimeException | Error e) {
      locator = null;
      throw e;
    }
  }

  public static boolean isInited() {
    return locator != null;
  }

  /**
   * The bean with this name. Throws when the locator is not initialised or there is no such bean.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getBean(String name) {
    return (T) requireLocator().getBean(name);
  }

  /**
   * The same lookup as {@link #getBean(String)}.
   */
  public static <T> T bean(String name) {
    return ServiceLocator.<T>getBean(name);
  }

  /**
   * The bean with this name, or null when there is no such bean or the locator is not initialised.
   */
  public static Object getOptionalBean(String name) {
    IServiceLocator current = locator;
    return current == null ? null : current.getOptionalBean(name);
  }

  /**
   * Whether a bean with this name exists; false while the locator is not initialised.
   */
  public static boolean beanDefined(String name) {
    IServiceLocator current = locator;
    return current != null && current.beanDefined(name);
  }

  public static PlaceholderResolver getResolver() {
    return requireLocator().getResolver();
  }

  /**
   * Tells every {@link ServiceLocatorListener} bean, global or in the current local scope, that
   * the beans are ready. Each listener is notified after the listeners whose bean names it lists
   * in {@link ServiceLocatorListener#getDependeeNames()}, and only once: global listeners are
   * notified on the first call, the listeners of each new local scope on the call made after
   * that scope is set up.
   */
  public static void fireLocalAfterInit() {
    IServiceLocator current = requireLocator();
    Map<String, ServiceLocatorListener> listeners = new LinkedHashMap<String, ServiceLocatorListener>();
    collectListeners(listeners, current.getBeansOfType(ServiceLocatorListener.class));
    collectListeners(listeners, current.getLocalBeansOfType(ServiceLocatorListener.class));

    List<ServiceLocatorListener> ordered = new ArrayList<ServiceLocatorListener>();
    Set<String> done = new HashSet<String>();
    Set<String> visiting = new HashSet<String>();
    for (String name : listeners.keySet()) {
      orderListener(name, listeners, done, visiting, ordered);
    }
    for (ServiceLocatorListener listener : ordered) {
      if (notifiedListeners.add(listener)) {
        listener.onAfterInit();
      }
    }
  }

  private static void collectListeners(Map<String, ServiceLocatorListener> into, Map<String, Object> beans) {
    for (Map.Entry<String, Object> entry : beans.entrySet()) {
      ServiceLocatorListener listener = (ServiceLocatorListener) entry.getValue();
      if (!notifiedListeners.contains(listener)) {
        into.put(entry.getKey(), listener);
      }
    }
  }

  private static void orderListener(String name, Map<String, ServiceLocatorListener> listeners, Set<String> done,
                                    Set<String> visiting, List<ServiceLocatorListener> ordered) {
    if (done.contains(name)) {
      return;
    }
    if (!visiting.add(name)) {
      throw new IllegalStateException("Service locator listeners depend on each other in a cycle through '" + name + "'");
    }
    ServiceLocatorListener listener = listeners.get(name);
    List<String> dependees = listener.getDependeeNames();
    if (dependees != null) {
      for (String dependee : dependees) {
        // Dependees that are not listeners waiting for notification impose no order.
        if (listeners.containsKey(dependee)) {
          orderListener(dependee, listeners, done, visiting, ordered);
        }
      }
    }
    visiting.remove(name);
    done.add(name);
    ordered.add(listener);
  }

  private static IServiceLocator requireLocator() {
    IServiceLocator current = locator;
    if (current == null) {
      throw new IllegalStateException("ServiceLocator is not initialized");
    }
    return current;
  }
}
