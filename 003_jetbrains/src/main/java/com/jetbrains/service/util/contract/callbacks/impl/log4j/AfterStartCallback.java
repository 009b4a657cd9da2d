package com.jetbrains.service.util.contract.callbacks.impl.log4j;

import com.jetbrains.service.util.contract.callbacks.Callback;
import com.jetbrains.service.util.contract.callbacks.CallbackParameters;
import com.jetbrains.service.util.logging.log4j.LoggingUtil;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the callbacks a service runs after it has started (named by the service's
 * after-start-callback-class). Unless the caller asks to skip it, Log4j 2 console logging is set
 * up first when nothing has configured Log4j yet, so the callback's messages are not lost.
 */
public abstract class AfterStartCallback implements Callback {
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  public final void perform(@NotNull Map<String, Object> parameters) {
    if (!Boolean.TRUE.equals(parameters.get(CallbackParameters.Common.SKIP_DEFAULT_LOGGING_INITIALIZATION))
        && !LoggingUtil.isConfigured()) {
      LoggingUtil.setupConsoleLogging(Boolean.TRUE.equals(parameters.get(CallbackParameters.Common.IS_DEBUG_ENABLED)));
    }
    doPerform(parameters);
  }

  protected abstract void doPerform(@NotNull Map<String, ?> parameters);

  /**
   * The configuration folder of the started service, passed as a File or a path string under
   * {@link CallbackParameters.After#CONFIG_PATH}.
   */
  @NotNull
  protected File getServiceConfigDirectory(@NotNull Map<String, ?> parameters) {
    Object configPath = parameters.get(CallbackParameters.After.CONFIG_PATH);
    if (configPath == null) {
      throw new IllegalStateException("Callback parameter " + CallbackParameters.After.CONFIG_PATH + " is not set");
    }
    return configPath instanceof File ? (File) configPath : new File(configPath.toString());
  }
}
