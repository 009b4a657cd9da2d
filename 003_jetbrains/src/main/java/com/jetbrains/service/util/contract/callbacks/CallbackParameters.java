package com.jetbrains.service.util.contract.callbacks;

/**
 * Before and After both extend Common, so the debug and logging keys can be passed to callbacks in
 * either phase.
 */
public interface CallbackParameters {

  /**
   * Parameters that are common for all types of callbacks
   */
  interface Common {
    /**
     * Whether current bundle was started in debug mode
     */
    String IS_DEBUG_ENABLED = "jetbrains.debug.enabled";

    /**
     * If callback accepts this parameter and it is set to {@link Boolean#TRUE} then in-process
     * callback has to skip default logging initialization for its logging subsystem
     */
    String SKIP_DEFAULT_LOGGING_INITIALIZATION = "skip.default.logging.initialization";
  }

  /**
   * Parameters that are passed to callbacks running after service start
   */
  interface After extends Common {
    /**
     * Configuration location for started service
     */
    String CONFIG_PATH = "jetbrains.service.config.path";

    /**
     * These keys and CONFIG_PATH belong only to After. Callbacks that run before start cannot
     * expect them.
     */
    String BUNDLE_SERVICE = "jetbrains.bundle.service";

    String BUNDLE_PROPERTIES_SERVICE = "jetbrains.bundle.properties.service";
  }

  /**
   * Parameters that are passed to callbacks running before service start
   */
  interface Before extends Common {
    /**
     * Configuration file path for running service
     */
    String CONFIG_FILE = "jetbrains.service.config.file";
  }
}
