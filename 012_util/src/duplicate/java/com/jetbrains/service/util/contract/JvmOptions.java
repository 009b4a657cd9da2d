/*
 * Groups the string constants used as JVM option names into nested interfaces by area: deployment,
 * runtime and wizard, hub timing, internal, and Jetty server settings. Callers refer to a name by
 * its constant instead of repeating the literal. Interface fields are implicitly public static
 * final. All but one are string literals, so they are compile-time constants inlined into the code
 * that uses them.
 */
package com.jetbrains.service.util.contract;

import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

/**
 * Names of JVM options consumed by bundle code.
 */
public interface JvmOptions {

  /**
   * Deployment/distribution JVM options.
   */
  interface Jar {
    String PRODUCT_HOME = "product.home";
    String FIRST_VERSION_OF_NEW_JAR_JVM_OPTION = "bundle.new.jar.youtrack.version";
    String BUNDLE_ZIP_FILE_NAME = "bundle.zip";
    String RESTORE_BINARIES_OPTION = "jetbrains.jar.restore.binaries";
  }

  /**
   * Runtime/wizard JVM options.
   */
  interface Bundle {
    String WS_COMPRESSION_ENABLED = "bundle.websocket.compression.enabled";

    String CONFIGURATION_WIZARD_DISABLE_ON_CLEAN_INSTALL = "disable.configuration.wizard.on.clean.install";
    String CONFIGURATION_WIZARD_DISABLE_ON_UPGRADE = "disable.configuration.wizard.on.upgrade";
    /**
     * Unlike its neighbours, this is not a compile-time constant. It is computed when Bundle is
     * initialized, by asking the shared helper for a name built from configurationWizard and
     * token. Its final text therefore depends on the helper's prefix, and callers read it at run
     * time rather than getting it inlined.
     */
    String CONFIGURATION_WIZARD_TOKEN = PropertiesBasedConfigurationHelper.getHelper()
        .getPrefixedPropertyName("configurationWizard", "token");

    String CUSTOM_USER_DNS_DOMAIN = "jetbrains.bundle.installation.user.dns.domain";
    String CHECK_SOCKET_CONNECTION_TIMEOUT = "bundle.check.socket.connection.timeout";
    String MINIMAL_INTERNAL_SERVICE_PORT = "bundle.minimal.internal.service.port";

    /**
     * Hub-related option names. The startup wait, connection timeout and read timeout are three
     * separate keys.
     */
    interface Hub {
      String EXTERNAL_HUB_STARTUP_TIMEOUT_IN_SECONDS = "bundle.wait.external.hub.startup.in.seconds";

      String HUB_CONNECTION_TIMEOUT_IN_MILLIS = "bundle.hub.connection.timeout";
      String HUB_READ_TIMEOUT_IN_MILLIS = "bundle.hub.read.timeout";
    }
  }

  /**
   * Internal options.
   */
  interface Internal {
    String SERVICE_STATUS_MESSAGE_MAX_LENGTH = "jetbrains.ring.max.service.status.message.length";

    String ADDITIONAL_CORS = "additionalCors";

    String ENVIRONMENT_INFO_LOGGING_DISABLED = "bundle.env.log_info.disabled";
  }

  /**
   * Jetty server JVM options.
   */
  interface JettyService {
    /**
     * Each name holds a separate Jetty server setting, read as its own option: pool size, request
     * and response header buffer sizes, and idle timeout.
     */
    String THREAD_POOL_MAX_SIZE = "jetbrains.server.thread.pool.size";
    String HTTP_REQUEST_HEADER_BUFFER_SIZE = "jetbrains.http.request.header.buffer.size";
    String HTTP_RESPONSE_HEADER_BUFFER_SIZE = "jetbrains.http.response.header.buffer.size";
    String HTTP_CONNECTION_IDLE_TIMEOUT_IN_MILLIS = "jetbrains.http.connection.idle.timeout";
  }
}
