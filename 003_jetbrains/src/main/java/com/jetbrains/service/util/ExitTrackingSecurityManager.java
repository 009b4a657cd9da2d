package com.jetbrains.service.util;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security manager that prevents any System.exit(),
 * either direct or invoked by a library.
 *
 * When exit is called, sets a flag and then throws
 * an exception to deny exit.
 */
public class ExitTrackingSecurityManager extends SecurityManager {
  private final Logger LOG = LoggerFactory.getLogger(getClass());

  // Check for System.exit's
  private final AtomicBoolean myExitCalled = new AtomicBoolean();

  public ExitTrackingSecurityManager() {
  }

  @Override
  public void checkExit(int status) {
    // The flag is set before the throw, so getExitCalled reports true even though the exit is
    // denied.
    RuntimeException ex = new RuntimeException("Exit called with exit code " + status);
    ex.printStackTrace();
    LOG.error(ex.getMessage(), ex);
    myExitCalled.set(true);
    throw ex;
  }

  @Override
  public void checkPermission(Permission perm) {
    // Every other permission is granted. A setSecurityManager call is only logged, with a stack
    // trace showing the caller.
    if (perm.getName().equals("setSecurityManager")) {
      LOG.debug("setSecurityManager called", new RuntimeException());
    }
  }

  @Override
  public void checkPermission(Permission perm, Object context) {
    checkPermission(perm);
  }

  /**
   * Lets callers check afterwards whether the code they ran tried to exit.
   */
  public boolean getExitCalled() {
    return myExitCalled.get();
  }
}
