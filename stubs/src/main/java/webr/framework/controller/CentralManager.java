// Stand-in for the webr web framework's central manager, written from the project's callers.
package webr.framework.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.RestHandler;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import webr.framework.controller.requestProcessor.RequestProcessor;

/**
 * The application bean ("centralManager"): its name and version, and the registry of what the
 * other beans of the application context provide to the web layer: template factories by
 * template name, action factories by URL name, request processors, the type converter.
 *
 * Template factories are found by their class name: "Issue_HtmlTemplateFactory" or
 * "Issue_RootHtmlTemplateFactory" serve the template "Issue".
 */
public class CentralManager implements ApplicationContextAware {
  private String applicationName;
  private String appicationVersion;
  private String appicationBuild;
  private ApplicationContext applicationContext;
  private Map<String, ITemplateFactory> templateFactories = Collections.emptyMap();
  private Map<String, ActionFactory> actionFactories = Collections.emptyMap();
  private List<RequestProcessor> requestProcessors = Collections.emptyList();
  private Map<String, String> sessionFieldTypes = Collections.emptyMap();
  private TypeConvertManager typeConvertManager;
  private RestHandler restHandler;
  private boolean debugMode;

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getAppicationVersion() {
    return appicationVersion;
  }

  public void setAppicationVersion(String version) {
    this.appicationVersion = version;
  }

  public String getAppicationBuild() {
    return appicationBuild;
  }

  public void setAppicationBuild(String build) {
    this.appicationBuild = build;
  }

  /**
   * In debug mode pages show details meant for developers.
   */
  public boolean isDebugMode() {
    return debugMode;
  }

  public void setDebugMode(String debugMode) {
    this.debugMode = Boolean.parseBoolean(debugMode);
  }

  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public void setApplicationContext(ApplicationContext context) throws BeansException {
    this.applicationContext = context;
    Map<String, ITemplateFactory> templates = new HashMap<String, ITemplateFactory>();
    for (ITemplateFactory factory : context.getBeansOfType(ITemplateFactory.class).values()) {
      String name = factory.getClass().getSimpleName();
      for (String suffix : new String[]{"_RootHtmlTemplateFactory", "_HtmlTemplateFactory", "_TemplateFactory"}) {
        if (name.endsWith(suffix)) {
          name = name.substring(0, name.length() - suffix.length());
          break;
        }
      }
      templates.put(name, factory);
    }
    this.templateFactories = templates;
    Map<String, ActionFactory> actions = new HashMap<String, ActionFactory>();
    for (ActionFactory factory : context.getBeansOfType(ActionFactory.class).values()) {
      actions.put(factory.getName().toLowerCase(Locale.ENGLISH), factory);
    }
    this.actionFactories = actions;
    this.requestProcessors = new ArrayList<RequestProcessor>(context.getBeansOfType(RequestProcessor.class).values());
    if (restHandler == null) {
      Map<String, RestHandler> handlers = context.getBeansOfType(RestHandler.class);
      if (!handlers.isEmpty()) {
        restHandler = handlers.values().iterator().next();
      }
    }
    if (typeConvertManager == null) {
      Map<String, TypeConvertManager> converters = context.getBeansOfType(TypeConvertManager.class);
      if (!converters.isEmpty()) {
        typeConvertManager = converters.values().iterator().next();
      }
    }
    BaseApplication.setCentralManager(this);
  }

  public ITemplateFactory getTemplateFactory(String templateName) {
    return templateFactories.get(templateName);
  }

  /**
   * The action factory of a URL name, ignoring case ("issue" finds "Issue").
   */
  public ActionFactory getActionFactory(String name) {
    return name == null ? null : actionFactories.get(name.toLowerCase(Locale.ENGLISH));
  }

  public List<RequestProcessor> getRequestProcessors() {
    return requestProcessors;
  }

  /**
   * The handler of the REST requests ("&lt;root&gt;rest/...").
   */
  public RestHandler getRestHandler() {
    return restHandler;
  }

  public void setRestHandler(RestHandler restHandler) {
    this.restHandler = restHandler;
  }

  public TypeConvertManager getTypeConvertManager() {
    if (typeConvertManager == null) {
      typeConvertManager = new TypeConvertManager();
    }
    return typeConvertManager;
  }

  public void setTypeConvertManager(TypeConvertManager typeConvertManager) {
    this.typeConvertManager = typeConvertManager;
  }

  /**
   * Session fields the application declares, by name, with the class of their initial value
   * (created with its no-argument constructor when the field is first read).
   */
  public void setSessionFieldTypes(Map<String, String> sessionFieldTypes) {
    this.sessionFieldTypes = sessionFieldTypes;
  }

  Object newSessionFieldValue(String name) {
    String type = sessionFieldTypes.get(name);
    if (type == null) {
      return null;
    }
    try {
      return Class.forName(type, true, Thread.currentThread().getContextClassLoader()).newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create session field [" + name + "] of type " + type, e);
    }
  }

  /**
   * The string that names an entity in URLs and request parameters.
   */
  public String toIdString(Entity entity) {
    return entity == null ? null : entity.toIdString();
  }
}
