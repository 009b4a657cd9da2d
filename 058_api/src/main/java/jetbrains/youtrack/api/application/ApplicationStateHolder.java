/*
 * Read and write access to the phase the application is currently in.
 */
package jetbrains.youtrack.api.application;

public interface ApplicationStateHolder {
  ApplicationState get();
  void set(ApplicationState state);
}
