// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.runtime.builderContext;

import webr.framework.controller.BaseApplication;

/**
 * Lets code outside a request (jobs, imports) build URLs and scripts as if in one: the thread
 * gets a request state without a request, so URLs start with the servlet context path and
 * absolute URLs use the configured base URL.
 */
public class BuilderThreadContext {
  private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>();

  private BuilderThreadContext() {
  }

  /**
   * Opens the context (nested calls are counted); on a request thread nothing changes.
   */
  public static void initNonLocalBuilderThreadContext() {
    Integer d = depth.get();
    if (d != null) {
      depth.set(d + 1);
      return;
    }
    if (BaseApplication.isInsideRequestProcessing()) {
      return;
    }
    BaseApplication.startRequest(null, null, null);
    depth.set(1);
  }

  /**
   * Closes the context the matching init opened.
   */
  public static void close() {
    Integer d = depth.get();
    if (d == null) {
      return;
    }
    if (d > 1) {
      depth.set(d - 1);
    } else {
      depth.remove();
      BaseApplication.endRequest();
    }
  }
}
