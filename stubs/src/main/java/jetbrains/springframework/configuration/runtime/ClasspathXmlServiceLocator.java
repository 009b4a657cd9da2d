// Stand-in for the Spring configuration runtime library (jetbrains.springframework.configuration.runtime),
// written from the project's callers.
package jetbrains.springframework.configuration.runtime;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * A locator over a Spring context built from class path XML by a
 * {@link MyClassPathXmlApplicationContextCreator}. The global beans are the context's singletons;
 * subclasses add the local scope ({@link #getLocalBeansOfType}, {@link #closeLocal}).
 */
public abstract class ClasspathXmlServiceLocator implements IServiceLocator {
  private final MyClassPathXmlApplicationContextCreator contextCreator;
  private final Map<String, Object> testBeans = new ConcurrentHashMap<String, Object>();
  private volatile ConfigurableApplicationContext context;
  private volatile PlaceholderResolver resolver;

  protected ClasspathXmlServiceLocator(MyClassPathXmlApplicationContextCreator contextCreator) {
    this.contextCreator = contextCreator;
  }

  /**
   * Creates the context and refreshes it unless the creator already did. The context is kept
   * before it is refreshed, so beans being created can already look up other beans.
   */
  public void init() {
    ConfigurableApplicationContext created = contextCreator.createContext();
    context = created;
    resolver = null;
    if (!created.isActive()) {
      created.refresh();
    }
  }

  public void close() {
    ConfigurableApplicationContext current = context;
    if (current != null) {
      context = null;
      resolver = null;
      current.close();
    }
  }

  /**
   * A locator over a live Spring context is a real one.
   */
  public boolean isFake() {
    return false;
  }

  public ConfigurableApplicationContext getContext() {
    ConfigurableApplicationContext current = context;
    if (current == null) {
      throw new IllegalStateException("The Spring context is not created yet or already closed");
    }
    return current;
  }

  public boolean beanDefined(String id) {
    return testBeans.containsKey(id) || getContext().containsBean(id);
  }

  public Object getBean(String id) {
    Object testBean = testBeans.get(id);
    return testBean != null ? testBean : getContext().getBean(id);
  }

  public Object getOptionalBean(String id) {
    Object testBean = testBeans.get(id);
    if (testBean != null) {
      return testBean;
    }
    ConfigurableApplicationContext current = getContext();
    return current.containsBean(id) ? current.getBean(id) : null;
  }

  /**
   * The singletons of the given type, with test beans of that type in place of (or added to)
   * those the context defines.
   */
  public Map<String, Object> getBeansOfType(Class<?> type) {
    Map<String, Object> result = new LinkedHashMap<String, Object>(getContext().getBeansOfType(type, false, true));
    for (Map.Entry<String, Object> entry : testBeans.entrySet()) {
      if (type.isInstance(entry.getValue())) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  public void setTestBean(String id, Object testBeanImplementation) {
    testBeans.put(id, testBeanImplementation);
  }

  /**
   * Resolves names against the property sources the context's placeholder configurers apply
   * (which include the environment), or against the context's environment when it has none.
   */
  public PlaceholderResolver getResolver() {
    PlaceholderResolver current = resolver;
    if (current == null) {
      ConfigurableApplicationContext ctx = getContext();
      Collection<PropertySourcesPlaceholderConfigurer> configurers =
          ctx.getBeansOfType(PropertySourcesPlaceholderConfigurer.class, false, false).values();
      if (configurers.isEmpty()) {
        current = new PlaceholderResolver(ctx.getEnvironment());
      } else {
        MutablePropertySources sources = new MutablePropertySources();
        for (PropertySourcesPlaceholderConfigurer configurer : configurers) {
          PropertySources applied = configurer.getAppliedPropertySources();
          for (PropertySource<?> source : applied) {
            if (!sources.contains(source.getName())) {
              sources.addLast(source);
            }
          }
        }
        current = new PlaceholderResolver(new PropertySourcesPropertyResolver(sources));
      }
      resolver = current;
    }
    return current;
  }

  public ResourcePatternResolver getResourceLoader() {
    return getContext();
  }
}
