/*
 * Builds and configures an embedded Jetty server for one service. createServer reads the port and
 * listen address from the properties, makes a server with a single HTTP connector, and installs a
 * root handler collection: an optional secure handler, a context collection holding the service's
 * web application, and a request log unless that is disabled. The web application comes from the
 * web directory under the service home and is set up from per-service properties: class hiding,
 * descriptor or annotation scanning, class-loading order, context path, init parameters and gzip.
 * Header buffer sizes, idle timeout and thread pool size come from JVM system properties. After
 * startup the listening URL is logged, and getContextHandlerCollection lets subclasses find the
 * context collection once the server exists.
 */
package com.jetbrains.service.jetty;

import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.Slf4jRequestLog;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is simplest implementation of {@link JettyServiceBase}.
 */
public class SimpleJettyService extends JettyServiceBase {
  /**
   * Grace period in milliseconds that the server allows for shutdown, here five seconds.
   */
  public static final int JETTY_STOP_TIMEOUT_MS = 5000;

  @Override
  @NotNull
  protected Server createServer(Properties allProperties) throws Exception {
    final Server server = createEmptyServer(allProperties);
    final HandlerCollection contextHandler = getHandlerCollection(allProperties, server);

    // Handlers are added in this order: secure hook, contexts, request log. HandlerCollection
    // passes each request to all of its handlers in order, so the log handler runs after the
    // context has produced the response.
    HandlerCollection rootHandler = new HandlerCollection();
    addSecureHandler(rootHandler, allProperties);
    rootHandler.addHandler(contextHandler);

    // Boolean.valueOf yields false for a missing or non-"true" value, so access logging stays on
    // unless the property is "true" (case ignored).
    boolean disableAccessLog = Boolean.valueOf(allProperties.getProperty("disable-access-log"));
    if (!disableAccessLog) {
      // The service id is appended to the request logger name, giving each service its own logger.
      String servletContainerServiceId = allProperties.getProperty("id");
      rootHandler.addHandler(createRequestLogHandler(servletContainerServiceId));
    }

    server.setHandler(rootHandler);
    return server;
  }

  @NotNull
  protected Server createEmptyServer(@NotNull Properties allProperties) {
    // Both values are mandatory. parseInt throws NumberFormatException if the port is not a
    // decimal integer.
    int listenPort = Integer.parseInt(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, "port"));
    String listenAddress = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, "listen");
    return createJettyServer(listenPort, listenAddress, allProperties);
  }

  /**
   * Public entry point that fixes the stop timeout to JETTY_STOP_TIMEOUT_MS and takes the idle
   * timeout from the system property.
   */
  public Server createJettyServer(int listenPort, @NotNull String listenAddress, @NotNull Properties allProperties) {
    return createJettyServer(listenPort, listenAddress, JETTY_STOP_TIMEOUT_MS, getIdleTimeout(), allProperties);
  }

  private Server createJettyServer(int listenPort, @NotNull String listenAddress, int stopTimeout, int idleTimeout, @NotNull Properties allProperties) {
    final QueuedThreadPool threadPool;
    // Integer.getInteger reads a JVM system property and returns null when it is absent or not an
    // integer.
    Integer threadPoolSize = Integer.getInteger("jetbrains.server.thread.pool.size");
    if (threadPoolSize != null) {
      threadPool = new QueuedThreadPool(threadPoolSize);
    } else {
      // With a null pool, the choice of thread pool is left to Jetty's Server constructor.
      threadPool = null;
    }
    final Server server = new Server(threadPool);
    server.setStopTimeout(stopTimeout);
    server.setStopTimeout(JETTY_STOP_TIMEOUT_MS);
    // The server gets exactly one connector, replacing any it might have had.
    ServerConnector connector = buildHttpServerConnector(listenPort, listenAddress, server);
    server.setConnectors(new Connector[]{connector});

    return server;
  }

  /**
   * Plain HTTP connector with no secure port configured.
   */
  protected ServerConnector buildHttpServerConnector(int listenPort, @NotNull String listenAddress, Server server) {
    return buildHttpServerConnector(listenPort, listenAddress, server, null);
  }

  @NotNull
  protected ServerConnector buildHttpServerConnector(int listenPort, @NotNull String listenAddress, Server server, Integer securePort) {
    HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory();
    HttpConfiguration httpConfiguration = httpConnectionFactory.getHttpConfiguration();
    // ForwardedRequestCustomizer makes Jetty take the client address, scheme and host from
    // forwarding headers such as X-Forwarded-For, as set by a proxy in front of the server.
    httpConfiguration.addCustomizer(new ForwardedRequestCustomizer());
    httpConfiguration.setRequestHeaderSize(getRequestHeaderBufferSize());
    httpConfiguration.setResponseHeaderSize(getResponseHeaderBufferSize());
    // When given, Jetty uses this secure port when it must redirect a request to a confidential
    // scheme. Null leaves Jetty's default.
    if (securePort != null) {
      httpConfiguration.setSecurePort(securePort);
    }
    ServerConnector connector = new ServerConnector(
            server,
            new ConnectionFactory[]{httpConnectionFactory}
    );
    connector.setHost(listenAddress);
    connector.setPort(listenPort);
    // The idle timeout is read from the system property again here, not passed in.
    connector.setIdleTimeout(getIdleTimeout());
    return connector;
  }

  @NotNull
  protected static Integer getRequestHeaderBufferSize() {
    // Request header limit in bytes, 8192 by default. Integer.getInteger falls back to the default
    // when the property is unset or unparsable.
    return Integer.getInteger("jetbrains.http.request.header.buffer.size", 8192);
  }

  @NotNull
  protected static Integer getIdleTimeout() {
    // Default is 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
    return Integer.getInteger("jetbrains.http.connection.idle.timeout", 30 * 60 * 1000);
  }

  @NotNull
  protected static Integer getResponseHeaderBufferSize() {
    // Response header limit in bytes, 16384 by default.
    return Integer.getInteger("jetbrains.http.response.header.buffer.size", 16384);
  }

  @NotNull
  protected HandlerCollection getHandlerCollection(@NotNull Properties allProperties, @NotNull Server server) throws Exception {

    // A ContextHandlerCollection is created even though the declared type is HandlerCollection,
    // because getContextHandlerCollection later searches for this concrete class.
    HandlerCollection handlerCollection = new ContextHandlerCollection();
    WebAppContext serviceWebContext = getServiceContext(allProperties, server);
    handlerCollection.addHandler(serviceWebContext);

    return handlerCollection;
  }

  @NotNull
  protected WebAppContext getServiceContext(@NotNull Properties allProperties, @NotNull Server server) throws IOException, StartupException {
    String serviceId = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, "id");

    File webApp = getWebApp();
    // Precondition: the web directory must exist and be a directory, or startup stops here.
    if (!webApp.isDirectory()) {
      throw new StartupException("Failed to find web application home directory: " + webApp);
    }

    WebAppContext serviceWebContext = new WebAppContext();
    // A missing is-internal-service value counts as false, so the logging packages below are
    // hidden from every service not marked internal.
    if (!Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-internal-service"))) {
      // Hide the server's logging libraries from the web application
      serviceWebContext.addServerClass("org.slf4j.");
      serviceWebContext.addServerClass("org.apache.log4j.");
      serviceWebContext.addServerClass("org.apache.logging.log4j.");
      serviceWebContext.addServerClass("org.apache.commons.logging.");
    }

    // A WEB-INF/web.xml file under the web directory selects descriptor mode. Its canonical path
    // is then used as the descriptor.
    File webXmlFile = new File(webApp, "WEB-INF/web.xml");
    if (webXmlFile.exists()) {
      serviceWebContext.setDescriptor(webXmlFile.getCanonicalPath());
      getLogger().debug(String.format("Web application will be started from: %s (web.xml: %s) ", webApp, webXmlFile));
    } else {
      // Without web.xml, startup continues only when is-annotation-based is "true". Otherwise a
      // StartupException names the property to set.
      if (!Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-annotation-based"))) {
        throw new StartupException(String.format("Failed find web application web.xml file: %s. Property [%s] should be set to %s if this service is annotation based",
                webXmlFile, "is-annotation-based", Boolean.TRUE));
      } else {
        // The server's default configuration class list gets AnnotationConfiguration so annotated
        // servlets are scanned. The contains check keeps it from being added twice.
        org.eclipse.jetty.webapp.Configuration.ClassList classlist = org.eclipse.jetty.webapp.Configuration.ClassList
                .serverDefault(server);
        if (!classlist.contains(org.eclipse.jetty.annotations.AnnotationConfiguration.class.getName())) {
          classlist.add(org.eclipse.jetty.annotations.AnnotationConfiguration.class.getName());
        }
        serviceWebContext.setConfigurationClasses(classlist);
      }
    }

    // Only when the property is "true" does the web app prefer the parent class loader. Missing
    // means Jetty's default web-app-first order.
    final Boolean isParentFirstClassLoading = Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-parent-first-class-loading"));
    if (isParentFirstClassLoading) {
      serviceWebContext.setParentLoaderPriority(true);
    }

    serviceWebContext.setDisplayName(getServicePresentableName(allProperties));
    serviceWebContext.setLogUrlOnStart(true);

    // Fail the startup if the context can't be started
    serviceWebContext.setThrowUnavailableOnStartupException(true);

    // The canonical path of the web directory serves as the resource base for static content.
    serviceWebContext.setResourceBase(webApp.getCanonicalPath());

    // The context path is mandatory. The default properties set it to "/".
    String serviceContext = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceId, "context");
    serviceWebContext.setContextPath(serviceContext);
    // The hook returns true here, so init parameters are always set unless a subclass overrides
    // it.
    if (shouldSetPropertiesToInitParameters(allProperties, serviceWebContext)) {
      setInitParameters(allProperties, serviceWebContext);
    }

    // Gzip is enabled only when gzip-enable is "true". All of its settings are then optional.
    if (Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "gzip-enable"))) {
      serviceWebContext.setGzipHandler(buildGzipHandler(allProperties, serviceId));
    }

    return serviceWebContext;
  }

  @NotNull
  protected GzipHandler buildGzipHandler(Properties allProperties, String serviceId) {
    GzipHandler gzipHandler = new GzipHandler();

    // Each list property is comma-separated, such as "text/html,application/json", which gives two
    // entries. An absent property gives null and leaves Jetty's default for that setting.
    String[] includedMimeTypes = getParameters(allProperties, serviceId, "gzip-included-mime-types");
    String[] excludedMimeTypes = getParameters(allProperties, serviceId, "gzip-excluded-mime-types");
    String[] includedMethods = getParameters(allProperties, serviceId, "gzip-included-methods");
    String[] excludedMethods = getParameters(allProperties, serviceId, "gzip-excluded-methods");
    String[] includedPaths = getParameters(allProperties, serviceId, "gzip-included-paths");
    String[] excludedPaths = getParameters(allProperties, serviceId, "gzip-excluded-paths");
    String[] includedAgentPatterns = getParameters(allProperties, serviceId, "gzip-included-agent-patterns");
    String[] excludedAgentPatterns = getParameters(allProperties, serviceId, "gzip-excluded-agent-patterns");

    if (includedMimeTypes != null) gzipHandler.setIncludedMimeTypes(includedMimeTypes);
    if (excludedMimeTypes != null) gzipHandler.setExcludedMimeTypes(excludedMimeTypes);
    if (includedMethods != null) gzipHandler.setIncludedMethods(includedMethods);
    if (excludedMethods != null) gzipHandler.setExcludedMethods(excludedMethods);
    if (includedPaths != null) gzipHandler.setIncludedPaths(includedPaths);
    if (excludedPaths != null) gzipHandler.setExcludedPaths(excludedPaths);
    if (includedAgentPatterns != null) gzipHandler.setIncludedAgentPatterns(includedAgentPatterns);
    if (excludedAgentPatterns != null) gzipHandler.setExcludedAgentPatterns(excludedAgentPatterns);


    // Scalar gzip settings apply only when present. Integer.valueOf throws NumberFormatException
    // for a non-numeric size or level.
    String checkGzExistsString = PropertiesBasedConfigurationHelper.getHelper()
            .getServiceProperty(allProperties, serviceId, "gzip-check-exists");
    if (checkGzExistsString != null) gzipHandler.setCheckGzExists(Boolean.valueOf(checkGzExistsString));

    String minGzipSizeString = PropertiesBasedConfigurationHelper.getHelper()
            .getServiceProperty(allProperties, serviceId, "gzip-min-size");
    if (minGzipSizeString != null) gzipHandler.setMinGzipSize(Integer.valueOf(minGzipSizeString));

    String compressLevelString = PropertiesBasedConfigurationHelper.getHelper()
            .getServiceProperty(allProperties, serviceId, "gzip-compression-level");
    if (compressLevelString != null) gzipHandler.setCompressionLevel(Integer.valueOf(compressLevelString));

    String syncFlushString = PropertiesBasedConfigurationHelper.getHelper()
            .getServiceProperty(allProperties, serviceId, "gzip-sync-flush");
    if (syncFlushString != null) gzipHandler.setSyncFlush(Boolean.valueOf(syncFlushString));
    return gzipHandler;
  }

  @Nullable
  private String[] getParameters(Properties allProperties, String serviceId, String propertyName) {
    String property = PropertiesBasedConfigurationHelper.getHelper()
            .getServiceProperty(allProperties, serviceId, propertyName);
    // StringUtils.split returns null for null input and merges adjacent separators without
    // trimming, so "a,,b" gives [a, b] while "a, b" keeps the space in " b".
    return StringUtils.split(property, ",");
  }

  protected boolean shouldSetPropertiesToInitParameters(@NotNull Properties allProperties, @NotNull WebAppContext serviceWebContext) {
    return true;
  }

  @NotNull
  protected final RequestLogHandler createRequestLogHandler(@NotNull String servletContainerServiceId) {
    // Writes access entries through SLF4J under the default logger name plus "." and the service
    // id. Entries use the extended format, include request latency and carry GMT timestamps.
    Slf4jRequestLog requestLog = new Slf4jRequestLog();
    requestLog.setLoggerName(requestLog.getLoggerName() + "." + servletContainerServiceId);
    requestLog.setLogLatency(true);
    requestLog.setExtended(true);
    requestLog.setLogTimeZone("GMT");

    RequestLogHandler requestLogHandler = new RequestLogHandler();
    requestLogHandler.setRequestLog(requestLog);
    return requestLogHandler;
  }

  @NotNull
  protected final ContextHandlerCollection getContextHandlerCollection() {
    // getServer comes from the base class and is null until a server has been created, so this
    // must not be called earlier.
    Server server = getServer();
    if (server == null) {
      throw new IllegalStateException("Server is not initialized to the moment");
    }
    Handler serverHandler = server.getHandler();
    ContextHandlerCollection contextHandlerCollection = null;
    // ContextHandlerCollection is itself a HandlerCollection, so it is tested first. Otherwise it
    // would be searched as a plain collection.
    if (serverHandler instanceof ContextHandlerCollection) {
      contextHandlerCollection = (ContextHandlerCollection) serverHandler;
    } else if (serverHandler instanceof HandlerCollection) {
      // Only direct children of the root are searched. With createServer's layout the context
      // collection is one of them, and finding two is rejected.
      for (Handler handler : ((HandlerCollection) serverHandler).getHandlers()) {
        if (handler instanceof ContextHandlerCollection) {
          if (contextHandlerCollection != null) {
            throw new IllegalStateException(String.format("Several %s were found among Server %s handlers", ContextHandlerCollection.class.getSimpleName(), server));
          }
          contextHandlerCollection = (ContextHandlerCollection) handler;
        }
      }
    }

    if (contextHandlerCollection != null) return contextHandlerCollection;
    throw new IllegalStateException(String.format("There is no %s was found among Server %s handlers", ContextHandlerCollection.class.getSimpleName(), server));
  }

  @NotNull
  protected File getWebApp() {
    // The web application is always the web subdirectory of the service home.
    return new File(getServiceHome(), "web");
  }

  /**
   * The log file is named after the mandatory id, so id "svc" gives "svc.log".
   */
  @Override
  @NotNull
  protected String getLogFileName(@NotNull Properties properties) {
    // use id property to specify log name as far as this property is mandatory
    return getMandatoryProperty("id", properties) + ".log";
  }

  @Override
  @NotNull
  protected Properties getDefaultProperties() {
    // Starts from the base defaults and overrides them, so these values win over the parent's for
    // the same keys.
    Properties properties = super.getDefaultProperties();

    // define defaults for all properties for simple jetty service
    properties.setProperty(ServiceProperties.LOGS_DIR_PROPERTY, getServiceHome().toPath().resolve("logs").toString());
    // Logs and temp files default to logs and temp subdirectories of the service home.
    properties.setProperty(ServiceProperties.TEMP_DIR_PROPERTY, getServiceHome().toPath().resolve("temp").toString());
    properties.setProperty("port", "8080");
    // By default the service listens only on the loopback address, on port 8080 at context "/".
    properties.setProperty("listen", "127.0.0.1");
    properties.setProperty("context", "/");
    properties.setProperty("id", "FAKE_SERVICE_ID");
    properties.setProperty("presentation-service-name", "FAKE_SERVICE_PRESENTATION_NAME");
    return properties;
  }

  @Override
  protected void onStarted(@NotNull Properties properties) {
    // The base class's start handling runs before the listen address is logged.
    super.onStarted(properties);
    logListenAddressStringOnStartup(properties);
  }

  protected void logListenAddressStringOnStartup(@NotNull Properties properties) {
    String listenOnString = UrlUtil.trimSlashes(UrlUtil
            .combineUrls(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, "listen") + ":" +
                            PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, "port"),
                    PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, "context")));
    getLogger().info(String.format("%s is listening on {%s}", getServicePresentableName(properties), listenOnString));
  }

  /**
   * Empty hook. A handler a subclass adds here lands before the contexts in the root collection,
   * so it sees each request first.
   */
  protected void addSecureHandler(@NotNull HandlerCollection handlerCollection, @NotNull Properties allProperties) {
  }
}
