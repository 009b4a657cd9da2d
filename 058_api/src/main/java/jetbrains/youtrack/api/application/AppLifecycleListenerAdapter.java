package jetbrains.youtrack.api.application;

/**
 * A lifecycle listener that does nothing on start and on stop; subclasses override the hook they
 * need.
 */
public abstract class AppLifecycleListenerAdapter implements AppLifecycleListener {
  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }
}
