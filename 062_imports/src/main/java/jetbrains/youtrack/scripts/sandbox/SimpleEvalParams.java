/*
 * Keeps a run's string parameters in a HashMap copied from the given map, so later changes to that
 * map don't reach the run.
 */
package jetbrains.youtrack.scripts.sandbox;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters held in memory: a copy of the given map.
 */
public class SimpleEvalParams extends AbstractEvaluationParameters {
  private final Map<String, String> map;

  public SimpleEvalParams(Map<String, String> map) {
    this.map = new HashMap<String, String>(map);
  }

  public String get(String key) {
    return map.get(key);
  }

  public boolean contains(String key) {
    return map.containsKey(key);
  }

  public void remove(String key) {
    map.remove(key);
  }

  public void put(String key, String value) {
    map.put(key, value);
  }

  public Map<String, String> getMap() {
    // Returns the live copy itself: changes made through it change these parameters.
    return map;
  }
}
