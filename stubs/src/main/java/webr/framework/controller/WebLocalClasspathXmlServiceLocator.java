// Stand-in for the webr web framework's service locator, written from the project's callers.
package webr.framework.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.springframework.configuration.runtime.ClasspathXmlServiceLocator;
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContextCreator;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * The service locator of the web application: beans of the Spring context the creator makes from
 * the config locations, with the beans of the local scope ({@link WebLocalScope}) living once per
 * web application.
 */
public class WebLocalClasspathXmlServiceLocator extends ClasspathXmlServiceLocator {
  private final String[] configLocations;
  private final boolean fake;

  public WebLocalClasspathXmlServiceLocator(String[] configLocations, boolean fake, MyClassPathXmlApplicationContextCreator contextCreator) {
    super(contextCreator);
    this.configLocations = configLocations;
    this.fake = fake;
  }

  public String[] getConfigLocations() {
    return configLocations;
  }

  public boolean isFake() {
    return fake;
  }

  /**
   * The local-scope beans of the type, of the current web application (created when first
   * asked for).
   */
  public Map<String, Object> getLocalBeansOfType(Class<?> type) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    ConfigurableListableBeanFactory factory = getContext().getBeanFactory();
    for (String name : factory.getBeanNamesForType(type, true, false)) {
      if (factory.containsBeanDefinition(name)) {
        BeanDefinition definition = factory.getBeanDefinition(name);
        if (WebLocalScope.SCOPE_NAME.equals(definition.getScope())) {
          result.put(name, factory.getBean(name));
        }
      }
    }
    return result;
  }

  public void closeLocal() {
    WebLocalScope.closeCurrent();
  }
}
