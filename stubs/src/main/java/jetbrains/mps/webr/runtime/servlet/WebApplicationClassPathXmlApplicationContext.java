// Stand-in for the webr web framework's Spring context, written from the project's callers.
package jetbrains.mps.webr.runtime.servlet;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import webr.framework.controller.WebLocalScope;

/**
 * The Spring context of the web application, read from class path XML; it is created without
 * being refreshed (the service locator refreshes it). Beans may be in the local scope
 * ("local", one instance per web application). allowBeanDefinitionOverriding lets a later
 * definition replace an earlier one of the same name.
 */
public class WebApplicationClassPathXmlApplicationContext extends ClassPathXmlApplicationContext {
  public WebApplicationClassPathXmlApplicationContext(String[] configLocations, boolean allowBeanDefinitionOverriding) {
    super(configLocations, false, null);
    setAllowBeanDefinitionOverriding(allowBeanDefinitionOverriding);
  }

  protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    super.postProcessBeanFactory(beanFactory);
    beanFactory.registerScope(WebLocalScope.SCOPE_NAME, new WebLocalScope());
  }
}
