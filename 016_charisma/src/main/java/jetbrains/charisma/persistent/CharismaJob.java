package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;

/**
 * A background job about one thing (an issue, a domain name, ...): two jobs of the same class
 * about the same thing are equal, so a job processor holds at most one of them in its queue.
 */
public abstract class CharismaJob extends Job {
  private final Object key;

  protected CharismaJob(Object key) {
    this.key = key instanceof Entity ? ((Entity) key).getId() : key;
  }

  public Object getKey() {
    return key;
  }

  /**
   * The job's name: its class and what it is about.
   */
  public String getId() {
    return getName();
  }

  @Override
  public String getName() {
    return getClass().getSimpleName() + "[" + key + "]";
  }

  @Override
  public String getGroup() {
    return getClass().getSimpleName();
  }

  @Override
  public boolean isEqualTo(Job job) {
    return job != null && job.getClass() == getClass() && (key == null ? ((CharismaJob) job).key == null : key.equals(((CharismaJob) job).key));
  }

  @Override
  public int hashCode() {
    return getClass().hashCode() * 31 + (key == null ? 0 : key.hashCode());
  }
}
