package jetbrains.charisma.event;

/**
 * The "eventProvider" bean: how the changes of an issue are grouped into events. Changes by the
 * same user within the merge idle time (ms) of each other make one event.
 */
public class EventProvider {
  private long mergeIdleTime;

  public long getMergeIdleTime() {
    return mergeIdleTime;
  }

  public void setMergeIdleTime(long mergeIdleTime) {
    this.mergeIdleTime = mergeIdleTime;
  }
}
