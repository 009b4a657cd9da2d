package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;

/**
 * A job run on behalf of a user action (see UserActionJobContainer): the action, named, with the
 * id the container gives it (the action name and the entities it is about). Jobs with equal ids
 * are equal, so queueing an already queued job again does not run it twice.
 */
public class UserActionJob extends Job {
  public enum State {
    CREATED,
    RUNNING,
    FINISHED
  }

  private final Runnable action;
  private final String actionName;
  private String id;
  private volatile State state = State.CREATED;

  public UserActionJob(Runnable action, String actionName) {
    this.action = action;
    this.actionName = actionName;
    this.id = actionName;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getActionName() {
    return actionName;
  }

  public State getState() {
    return state;
  }

  @Override
  protected void execute() throws Throwable {
    state = State.RUNNING;
    try {
      action.run();
    } finally {
      state = State.FINISHED;
    }
  }

  @Override
  public String getName() {
    return id;
  }

  @Override
  public String getGroup() {
    return actionName;
  }

  @Override
  public boolean isEqualTo(Job job) {
    return job instanceof UserActionJob && id != null && id.equals(((UserActionJob) job).id);
  }

  @Override
  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }
}
