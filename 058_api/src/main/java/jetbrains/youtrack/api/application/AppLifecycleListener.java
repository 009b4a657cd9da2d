/*
 * Start and stop hooks that a component gets as the application starts up and shuts down.
 */
package jetbrains.youtrack.api.application;

public interface AppLifecycleListener {
  void start();
  void stop();
}
