package jetbrains.youtrack.api.application;

/**
 * Told by the application state holder of each state the application moves to, after it is set.
 */
public interface ApplicationStateListener {
  void changed(ApplicationState newState);
}
