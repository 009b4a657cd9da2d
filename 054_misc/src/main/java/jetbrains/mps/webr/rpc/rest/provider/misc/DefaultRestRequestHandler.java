/*
 * Adapts Jersey's WebComponent to the RestHandler contract. Spring injects providers, resources,
 * exception mappers and request and response filters through setters, and most of them are
 * collected into one shared set of singletons. afterPropertiesSet then builds the Jersey
 * configuration from that set once. Each call to handle rebuilds the base and request URIs from
 * the current servlet request held by BaseApplication and passes them to the component. The
 * setters must therefore run before afterPropertiesSet. An empty resource list turns the whole
 * handler off, and handle then returns -1.
 */
package jetbrains.mps.webr.rpc.rest.provider.misc;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.ExceptionMapper;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.ExceptionMapperContainer;
import jetbrains.mps.webr.rpc.rest.runtime.Provider;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.runtime.requestProcessor.RestHandler;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ContainerException;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.WebComponent;
import org.glassfish.jersey.servlet.WebConfig;
import org.glassfish.jersey.uri.UriComponent;
import org.springframework.beans.factory.InitializingBean;

import webr.framework.controller.BaseApplication;

public class DefaultRestRequestHandler implements RestHandler, InitializingBean {
  protected static Log log = LogFactory.getLog(DefaultRestRequestHandler.class);
  /**
   * Built once by afterPropertiesSet and left null when disabled; handle checks the disabled flag
   * before it ever dereferences this.
   */
  private WebComponent webComponent;

  /**
   * Only setResources with an empty list sets this, and nothing resets it, so one empty resource
   * list keeps REST off for the bean's lifetime.
   */
  private boolean disabled = false;
  /**
   * Insertion-ordered set shared by the provider, resource and exception-mapper setters. It fixes
   * the order in which init registers the instances and drops an object added twice.
   */
  private Set<Object> singletons = SetSequence.fromSet(new LinkedHashSet<Object>(1));
  /**
   * Called only from afterPropertiesSet, so every setter, including both filter setters, must
   * already have run.
   */
  protected WebComponent init() throws ServletException {
    ResourceConfig resourceConfig = new ResourceConfig();
    {
      // Registers the collected instances themselves, not their classes, so Jersey serves these
      // exact objects.
      Iterator<Object> bsSet_iterator = SetSequence.fromSet(singletons).iterator();
      Object e = null;
      while (bsSet_iterator.hasNext()) {
        e = bsSet_iterator.next();
        resourceConfig.register(e);
      }
    }

    // Jackson and the transactional filter are registered by class, unlike the injected objects
    // above.
    resourceConfig.register(JacksonFeature.class);
    // Each REST request runs in a store session (made per request by Jersey).
    resourceConfig.register(TransactionalResourceFilter.class);

    Map<String, Object> props = new HashMap<String, Object>();
    // Disables Jersey's WADL generation for every resource.
    props.put(ServerProperties.WADL_FEATURE_DISABLE, true);
    resourceConfig.addProperties(props);


    if (log.isInfoEnabled()) {
      log.info("REST request filters:\n" + IterableUtils.join(ListSequence.fromList(this.getRequestFilters()).select(new ISelector<ContainerRequestFilter, String>() {
        public String select(ContainerRequestFilter it) {
          return it.getClass().getName();
        }
      }), "\n"));
    }
    for (ContainerRequestFilter fil : ListSequence.fromList(this.getRequestFilters())) {
      resourceConfig.register(fil);
    }

    if (log.isInfoEnabled()) {
      log.info("REST response filters:\n" + IterableUtils.join(ListSequence.fromList(this.getResponseFilters()).select(new ISelector<ContainerResponseFilter, String>() {
        public String select(ContainerResponseFilter it) {
          return it.getClass().getName();
        }
      }), "\n"));
    }
    for (ContainerResponseFilter fil : ListSequence.fromList(this.getResponseFilters())) {
      resourceConfig.register(fil);
    }

    // Reads the servlet context from BaseApplication at bean initialization, so that context must
    // already exist by then.
    WebConfig webConfig = new RestWebConfig(BaseApplication.getServletContext());
    WebComponent newWebComponent = new WebComponent(webConfig, resourceConfig);
    return newWebComponent;

  }


  /**
   * Spring calls this after all property setters, which is why the disabled flag is final by this
   * point.
   */
  public void afterPropertiesSet() throws Exception {
    if (disabled) {
      webComponent = null;
    } else {
      webComponent = init();
    }
  }


  /**
   * Providers are logged by class name and then appended to the shared singleton set.
   */
  public void setProviders(List<Provider> providers) {
    if (log.isInfoEnabled()) {
      log.info("REST providers:\n" + IterableUtils.join(ListSequence.fromList(providers).select(new ISelector<Provider, String>() {
        public String select(Provider it) {
          return it.getClass().getName();
        }
      }), "\n"));
    }
    SetSequence.fromSet(singletons).addSequence(ListSequence.fromList(providers));
  }
  /**
   * An empty list disables REST entirely instead of building a component that has no resources.
   */
  public void setResources(List<Resource> resources) {
    if (ListSequence.fromList(resources).isEmpty()) {
      disabled = true;
    } else {
      if (log.isInfoEnabled()) {
        log.info("REST resources:\n" + IterableUtils.join(ListSequence.fromList(resources).select(new ISelector<Resource, String>() {
          public String select(Resource it) {
            return it.getClass().getName();
          }
        }), "\n"));
      }
      SetSequence.fromSet(singletons).addSequence(ListSequence.fromList(resources));
    }
  }
  /**
   * Only the mapper instances, the map values, are registered; Jersey finds each mapper's
   * exception type from the mapper itself, and the keys serve only the log lines.
   */
  public void setExceptionMapperContainer(ExceptionMapperContainer container) {
    Map<Class, ExceptionMapper> mappers = container.getMappers();
    if (log.isInfoEnabled()) {
      log.info("REST exception mappers:\n" + IterableUtils.join(MapSequence.fromMap(mappers).select(new ISelector<IMapping<Class, ExceptionMapper>, String>() {
        public String select(IMapping<Class, ExceptionMapper> it) {
          return it.key().getSimpleName() + " -> " + it.value().getClass().getName();
        }
      }), "\n"));
    }
    SetSequence.fromSet(singletons).addSequence(Sequence.<ExceptionMapper>fromIterable(MapSequence.fromMap(mappers).values()));
  }
  /**
   * The RequestUri argument is not read; everything comes from the servlet request and response
   * that BaseApplication exposes. Returns -1 without touching the request when disabled.
   */
  public int handle(RequestUri request) {
    if (disabled) {
      if (log.isWarnEnabled()) {
        log.warn("REST disabled. No resources found. All requests are skipped.");
      }
      return -1;
    }
    try {

      HttpServletRequest req = BaseApplication.getRequest();
      HttpServletResponse resp = BaseApplication.getResponse();

      URI baseUri;
      URI requestUri;

      StringBuffer requestURL = req.getRequestURL();
      String requestURI = req.getRequestURI();
      // A missing trailing slash is added to both the URL and the URI, so "/app/rest/users"
      // becomes "/app/rest/users/" in each.
      if (!req.getRequestURI().endsWith("/")) {
        requestURL.append("/");
        requestURI = requestURI + "/";
      }
      UriBuilder requestUriBuilder = UriBuilder.fromUri(requestURL.toString());

      // With full context path "/app" the base path is "/app/rest/". If path encoding would change
      // it, for example a space becoming %20, the request stops with a ContainerException.
      String decodedBasePath = BaseApplication.getFullContextPath() + "/rest/";
      String encodedBasePath = UriComponent.encode(decodedBasePath, UriComponent.Type.PATH);
      if (!decodedBasePath.equals(encodedBasePath)) {
        throw new ContainerException("The servlet context path " + "and/or the servlet path contain characters that are percent encoded");
      }
      // Keeps the scheme, host and port of the request URL and swaps only the path, so the base
      // URI and the request URI share an origin.
      baseUri = requestUriBuilder.replacePath(encodedBasePath).build();
      // rebuild the query string from the request parameters, encoding each value
      StringBuilder queryBuilder = new StringBuilder();
      boolean firstElem = true;
      Enumeration parameterNames = req.getParameterNames();
      while(parameterNames.hasMoreElements()){
        String param = (String)parameterNames.nextElement();
        String[] values = req.getParameterValues(param);
        // Parameters with null values contribute nothing, and a name with several values is
        // repeated once per value.
        if (values != null) {
          for(String val: values) {
            if (firstElem) {
              firstElem = false;
            } else {
              queryBuilder.append('&');
            }
            queryBuilder.append(param).append('=').append(URLEncoder.encode(val, StandardCharsets.UTF_8.toString()));
          }
        }
      }
      
      String query = queryBuilder.toString();
      
      try {
        // replacePath overwrites the base path set on the same builder above. A malformed path or
        // query becomes a 400 through BadRequestException.
        requestUri = requestUriBuilder.replacePath(requestURI).replaceQuery(query).build();
      } catch (IllegalArgumentException iae) {
        throw new BadRequestException(iae.getMessage(), iae);
      }
      // Waits on Jersey's result and unboxes it as the handler's status value.
      return (Integer) webComponent.service(baseUri, requestUri, req, resp).get();
    } catch (Exception e) {
      // Client errors, including the BadRequestException thrown above, pass through unchanged so
      // their status survives. Anything else is logged and wrapped in a RuntimeException.
      if (e instanceof ClientErrorException) throw (ClientErrorException) e;
      if (log.isErrorEnabled()) {
        log.error("Error while rest request processing", e);
      }
      throw new RuntimeException(e);
    }
  }
  /**
   * Spring-injected and read only by init, so later changes to these lists do not affect an
   * already built component.
   */
  private List<ContainerRequestFilter> myRequestFilters;
  private List<ContainerResponseFilter> myResponseFilters;
  private List<ContainerRequestFilter> getRequestFilters() {
    return this.myRequestFilters;
  }
  public void setRequestFilters(List<ContainerRequestFilter> value) {
    this.myRequestFilters = value;
  }
  private List<ContainerResponseFilter> getResponseFilters() {
    return this.myResponseFilters;
  }
  public void setResponseFilters(List<ContainerResponseFilter> value) {
    this.myResponseFilters = value;
  }
  /**
   * Copies the commons-logging level of a logger to the java.util.logging logger of the same name.
   * The first enabled level wins: trace gives ALL, debug gives FINER, info gives INFO, warn gives
   * WARNING, error or fatal give SEVERE, and none gives OFF.
   */
  private static void copyCommonsLogLevelToJavaLoggerLevel(String name) {
    Logger javaLogger = Logger.getLogger(name);
    if (javaLogger != null) {
      Log commonsLog = LogFactory.getLog(name);
      if (commonsLog.isTraceEnabled()) {
        javaLogger.setLevel(Level.ALL);
      } else if (commonsLog.isDebugEnabled()) {
        javaLogger.setLevel(Level.FINER);
      } else if (commonsLog.isInfoEnabled()) {
        javaLogger.setLevel(Level.INFO);
      } else if (commonsLog.isWarnEnabled()) {
        javaLogger.setLevel(Level.WARNING);
      } else if (commonsLog.isErrorEnabled()) {
        javaLogger.setLevel(Level.SEVERE);
      } else if (commonsLog.isFatalEnabled()) {
        javaLogger.setLevel(Level.SEVERE);
      } else {
        javaLogger.setLevel(Level.OFF);
      }
    }
  }
  /**
   * Presents the servlet context to Jersey as a servlet-style configuration. Its name and init
   * parameters are the context's, and there is no filter configuration.
   */
  private class RestWebConfig implements WebConfig {
    private ServletConfig config;
    private final ServletContext context;

    private RestWebConfig(ServletContext context) {
      this.context = context;

      // The nested servlet config shares the same context, so both report the same ServletContext.
      config = new DefaultRestRequestHandler.RestServletConfig(context);
    }
    public ConfigType getConfigType() {
      return ConfigType.ServletConfig;
    }
    public String getName() {
      return context.getServletContextName();
    }
    public String getInitParameter(String param) {
      return context.getInitParameter(param);
    }
    public Enumeration getInitParameterNames() {
      return context.getInitParameterNames();
    }
    public ServletContext getServletContext() {
      return context;
    }
    public FilterConfig getFilterConfig() {
      return null;
    }
    public ServletConfig getServletConfig() {
      return config;
    }

  }

  /**
   * Servlet configuration with a fixed servlet name and no init parameters. Jersey settings
   * therefore come only from the context init parameters exposed by RestWebConfig and from the
   * ResourceConfig.
   */
  public class RestServletConfig implements ServletConfig {
    private ServletContext context;

    public RestServletConfig(ServletContext context) {
      this.context = context;
    }

    public String getServletName() {
      return "oldRestServlet";
    }

    public ServletContext getServletContext() {
      return context;
    }

    public String getInitParameter(String string) {
      return null;
    }

    public Enumeration<String> getInitParameterNames() {
      return Collections.emptyEnumeration();
    }
  }

}
