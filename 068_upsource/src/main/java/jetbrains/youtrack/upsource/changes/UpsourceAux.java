package jetbrains.youtrack.upsource.changes;

import java.util.concurrent.atomic.AtomicBoolean;
import org.springframework.stereotype.Service;

/**
 * Keeps discoveries of code review servers from overlapping (bean "upsourceAux"): the scheduled
 * discovery and one started by an admin may run at the same time otherwise.
 */
@Service("upsourceAux")
public class UpsourceAux {
  private final AtomicBoolean discoveryInProgress = new AtomicBoolean(false);

  /**
   * True if this caller may discover now; false if a discovery is already running.
   */
  public boolean startDiscovery() {
    return discoveryInProgress.compareAndSet(false, true);
  }

  /**
   * Ends the running discovery; false if none was running.
   */
  public boolean endDiscovery() {
    return discoveryInProgress.compareAndSet(true, false);
  }
}
