package jetbrains.youtrack.scripts.sandbox;

import java.util.Map;

/**
 * The named string parameters a script run is given (e.g. the server url and login of an
 * import); the script reads and may change them.
 */
public abstract class AbstractEvaluationParameters {
  public abstract String get(String key);

  public abstract boolean contains(String key);

  public abstract void remove(String key);

  public abstract void put(String key, String value);

  public abstract Map<String, String> getMap();
}
