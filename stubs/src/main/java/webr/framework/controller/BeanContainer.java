// Stand-in for the webr web framework's controller layer, written from the project's callers.
package webr.framework.controller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ObjectFactory;

/**
 * The beans of the local scope of one web application (one servlet context, i.e. one domain):
 * created on first use, destroyed with the container.
 */
public class BeanContainer {
  private static final Log log = LogFactory.getLog(BeanContainer.class);

  private final ServletContext context;
  private final Map<String, Object> beans = new LinkedHashMap<String, Object>();
  private final Map<String, Runnable> destructionCallbacks = new LinkedHashMap<String, Runnable>();
  /**
   * Set while the container is being destroyed; jobs that hold the container read it to stop.
   */
  private volatile boolean destroying;

  public BeanContainer(ServletContext context) {
    this.context = context;
  }

  public ServletContext getContext() {
    return context;
  }

  public boolean isDestroying() {
    return destroying;
  }

  public synchronized Object get(String name, ObjectFactory<?> factory) {
    Object bean = beans.get(name);
    if (bean == null) {
      bean = factory.getObject();
      beans.put(name, bean);
    }
    return bean;
  }

  public synchronized Object remove(String name) {
    destructionCallbacks.remove(name);
    return beans.remove(name);
  }

  public synchronized void registerDestructionCallback(String name, Runnable callback) {
    destructionCallbacks.put(name, callback);
  }

  /**
   * Destroys the beans, the last created first.
   */
  public void destroy() {
    List<Runnable> callbacks;
    synchronized (this) {
      destroying = true;
      callbacks = new ArrayList<Runnable>(destructionCallbacks.values());
      destructionCallbacks.clear();
      beans.clear();
    }
    for (int i = callbacks.size() - 1; i >= 0; i--) {
      try {
        callbacks.get(i).run();
      } catch (RuntimeException e) {
        log.error("Error destroying a local-scope bean", e);
      }
    }
  }
}
