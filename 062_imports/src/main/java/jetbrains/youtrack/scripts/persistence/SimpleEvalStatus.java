package jetbrains.youtrack.scripts.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status of a run kept in memory only; it may be read from another thread while the script runs.
 */
public class SimpleEvalStatus extends EvaluationStatus {
  private static final Object NULL = new Object();
  private final Map<String, Object> outputs = new ConcurrentHashMap<String, Object>();
  private volatile boolean finished;
  private volatile boolean failed;

  public Object getOutput(String name) {
    Object value = outputs.get(name);
    return value == NULL ? null : value;
  }

  public void setOutput(String name, Object value) {
    outputs.put(name, value == null ? NULL : value);
  }

  public void finished() {
    finished = true;
  }

  public void failed() {
    failed = true;
  }

  public boolean isFinished() {
    return finished;
  }

  public boolean isFailed() {
    return failed;
  }
}
