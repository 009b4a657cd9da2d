package com.jetbrains.service.util.contract.callbacks;

/**
 * Callback-related parameter names.
 */
public interface CallbackParameters {

  /**
   * Shared between Before/After callbacks.
   */
  interface Common {
    /**
     * Both Before and After extend Common, so these names are also reachable as
     * Before.IS_DEBUG_ENABLED or After.IS_DEBUG_ENABLED.
     */
    String SKIP_DEFAULT_LOGGING_INITIALIZATION = "skip.default.logging.initialization";
    String IS_DEBUG_ENABLED = "jetbrains.debug.enabled";
  }

  /**
   * Parameters for callbacks run before service start.
   */
  interface Before extends Common {
    String CONFIG_FILE = "jetbrains.service.config.file";
  }

  /**
   * Parameters for callbacks run after service start.
   */
  interface After extends Common {
    /**
     * This key is separate from Before.CONFIG_FILE, and a value set under one is not seen under
     * the other.
     */
    String CONFIG_PATH = "jetbrains.service.config.path";

    String BUNDLE_PROPERTIES_SERVICE = "jetbrains.bundle.properties.service";
  }
}
