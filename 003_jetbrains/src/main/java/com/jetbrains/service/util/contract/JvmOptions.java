/*
 * Nested interfaces group the string keys of the project's JVM options by area: jar launching,
 * bundle setup with its hub connection, internal settings, and the Jetty server. Each constant is
 * only a key name; reading and interpreting the values happens where the keys are used. One Jar
 * constant is a file name rather than an option key.
 */
package com.jetbrains.service.util.contract;

import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

/**
 * Common repository for all jvm options used in project
 */
public interface JvmOptions {
  interface Jar {
    String PRODUCT_HOME = "product.home";
    String FIRST_VERSION_OF_NEW_JAR_JVM_OPTION = "bundle.new.jar.youtrack.version";
    /**
     * A plain file name, not a property key, although it sits beside the option keys.
     */
    String BUNDLE_ZIP_FILE_NAME = "bundle.zip";
    String RESTORE_BINARIES_OPTION = "jetbrains.jar.restore.binaries";
    String ALLOW_LAUNCHER_MEMORY_SETTINGS = "allow.launcher.memory.settings";
  }

  interface Bundle {
    String WS_COMPRESSION_ENABLED = "bundle.websocket.compression.enabled";

    String CONFIGURATION_WIZARD_DISABLE_ON_CLEAN_INSTALL = "disable.configuration.wizard.on.clean.install";
    String CONFIGURATION_WIZARD_DISABLE_ON_UPGRADE = "disable.configuration.wizard.on.upgrade";
    /**
     * Unlike its literal neighbours, this key is computed when the interface is first initialized,
     * by asking the properties helper to prefix "token" with the configurationWizard service
     * scope. Initializing the interface therefore also loads that helper.
     */
    String CONFIGURATION_WIZARD_TOKEN =
      PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("configurationWizard", "token");

    String CUSTOM_USER_DNS_DOMAIN = "jetbrains.bundle.installation.user.dns.domain";

    String CHECK_SOCKET_CONNECTION_TIMEOUT = "bundle.check.socket.connection.timeout";

    /**
     * The minimal port which can be used as `port` property of any service
     */
    String MINIMAL_INTERNAL_SERVICE_PORT = "bundle.minimal.internal.service.port";

    interface Hub {
      /**
       * Maximal time in seconds to wait for an external hub to up and running.
       */
      String EXTERNAL_HUB_STARTUP_TIMEOUT_IN_SECONDS = "bundle.wait.external.hub.startup.in.seconds";
      /**
       * The value of this key is read as milliseconds, as is the read timeout below.
       */
      String HUB_CONNECTION_TIMEOUT_IN_MILLIS = "bundle.hub.connection.timeout";
      String HUB_READ_TIMEOUT_IN_MILLIS = "bundle.hub.read.timeout";
    }
  }

  interface Internal {
    String SERVICE_STATUS_MESSAGE_MAX_LENGTH = "jetbrains.ring.max.service.status.message.length";
    String ADDITIONAL_CORS = "additionalCors";

    /**
     * Allows to disable environment info logging.
     */
    String ENVIRONMENT_INFO_LOGGING_DISABLED = "bundle.env.log_info.disabled";
  }

  interface JettyService {
    String THREAD_POOL_MAX_SIZE = "jetbrains.server.thread.pool.size";
    String HTTP_REQUEST_HEADER_BUFFER_SIZE = "jetbrains.http.request.header.buffer.size";
    String HTTP_RESPONSE_HEADER_BUFFER_SIZE = "jetbrains.http.response.header.buffer.size";
    String  HTTP_CONNECTION_IDLE_TIMEOUT_IN_MILLIS = "jetbrains.http.connection.idle.timeout";
  }
}
