// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

import webr.framework.controller.BaseApplication;

/**
 * The state of the running application.
 */
public class ApplicationManager {
  private ApplicationManager() {
  }

  /**
   * Whether the application runs in debug mode (see CentralManager.setDebugMode); false before it
   * started.
   */
  public static boolean isDebugMode() {
    try {
      return BaseApplication.getCentralManager().isDebugMode();
    } catch (IllegalStateException notStarted) {
      return false;
    }
  }
}
