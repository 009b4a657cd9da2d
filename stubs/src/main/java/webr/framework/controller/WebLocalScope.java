// Stand-in for the webr web framework's controller layer, written from the project's callers.
package webr.framework.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * The Spring scope of beans that exist once per web application (per servlet context): each
 * thread works with the container set for it, or else with the container of the current servlet
 * context. While a container is set, the log context holds its servlet context name under
 * {@link #MDC_SERVLET_CONTEXT_KEY}.
 */
public class WebLocalScope implements Scope {
  public static final String MDC_SERVLET_CONTEXT_KEY = "servletContext";
  /**
   * The name the scope is registered under in the application context.
   */
  public static final String SCOPE_NAME = "local";

  private static final ThreadLocal<BeanContainer> threadContainer = new ThreadLocal<BeanContainer>();
  private static final Map<ServletContext, BeanContainer> contextContainers = new ConcurrentHashMap<ServletContext, BeanContainer>();

  /**
   * The container of this thread; without one, that of the current servlet context, created when
   * missing.
   */
  public static BeanContainer getContainer() {
    BeanContainer container = threadContainer.get();
    if (container != null) {
      return container;
    }
    ServletContext context = BaseApplication.getServletContext();
    if (context == null) {
      throw new IllegalStateException("No local scope outside a web application");
    }
    synchronized (contextContainers) {
      container = contextContainers.get(context);
      if (container == null) {
        container = new BeanContainer(context);
        contextContainers.put(context, container);
      }
    }
    return container;
  }

  /**
   * Like {@link #getContainer()}, but null where a container would have to be created.
   */
  public static BeanContainer getContainerDontCreate() {
    BeanContainer container = threadContainer.get();
    if (container != null) {
      return container;
    }
    ServletContext context = BaseApplication.getServletContext();
    return context == null ? null : contextContainers.get(context);
  }

  /**
   * The container set for this thread, or null.
   */
  public static BeanContainer getNullableContainer() {
    return threadContainer.get();
  }

  public static void setLocalBeanContainer(BeanContainer container) {
    threadContainer.set(container);
    ServletContext context = container.getContext();
    if (context != null) {
      String name = context.getServletContextName();
      ThreadContext.put(MDC_SERVLET_CONTEXT_KEY, name != null ? name : context.getContextPath());
    }
  }

  public static void removeLocalBeanContainer() {
    threadContainer.remove();
    ThreadContext.remove(MDC_SERVLET_CONTEXT_KEY);
  }

  /**
   * Destroys the local beans of every web application the bean factory serves.
   */
  private static void close(ConfigurableBeanFactory beanFactory) {
    List<BeanContainer> containers;
    synchronized (contextContainers) {
      containers = new ArrayList<BeanContainer>(contextContainers.values());
      contextContainers.clear();
    }
    for (BeanContainer container : containers) {
      container.destroy();
    }
  }

  /**
   * Destroys the local beans of the current web application.
   */
  static void closeCurrent() {
    BeanContainer container = getContainerDontCreate();
    if (container == null) {
      return;
    }
    synchronized (contextContainers) {
      if (container.getContext() != null && contextContainers.get(container.getContext()) == container) {
        contextContainers.remove(container.getContext());
      }
    }
    container.destroy();
  }

  public Object get(String name, ObjectFactory<?> objectFactory) {
    return getContainer().get(name, objectFactory);
  }

  public Object remove(String name) {
    return getContainer().remove(name);
  }

  public void registerDestructionCallback(String name, Runnable callback) {
    getContainer().registerDestructionCallback(name, callback);
  }

  public Object resolveContextualObject(String key) {
    return null;
  }

  public String getConversationId() {
    BeanContainer container = getContainerDontCreate();
    return container == null || container.getContext() == null ? null : container.getContext().getContextPath();
  }
}
