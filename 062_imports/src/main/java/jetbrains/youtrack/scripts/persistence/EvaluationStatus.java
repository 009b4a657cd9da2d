package jetbrains.youtrack.scripts.persistence;

/**
 * What a script run tells its caller: named outputs the script sets while it runs, and whether
 * the run finished or failed.
 */
public abstract class EvaluationStatus {
  public abstract Object getOutput(String name);

  public abstract void setOutput(String name, Object value);

  public abstract void finished();

  public abstract void failed();

  public abstract boolean isFailed();
}
