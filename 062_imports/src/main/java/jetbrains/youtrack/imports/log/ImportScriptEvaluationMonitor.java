package jetbrains.youtrack.imports.log;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Knows whether an import script is running (bean "importScriptMonitor"): the import runner
 * starts monitoring when a script's context is entered and ends it when the script is done, and
 * other parts keep their hands off what the import changes meanwhile.
 */
@Service("importScriptMonitor")
public class ImportScriptEvaluationMonitor {
  private static final Log log = LogFactory.getLog(ImportScriptEvaluationMonitor.class);

  private final AtomicInteger running = new AtomicInteger();

  public void startMonitoring() {
    int count = running.incrementAndGet();
    if (log.isInfoEnabled()) {
      log.info("Import script started (" + count + " running)");
    }
  }

  public void endMonitoring() {
    int count = running.decrementAndGet();
    if (count < 0) {
      running.compareAndSet(count, 0);
      count = 0;
    }
    if (log.isInfoEnabled()) {
      log.info("Import script ended (" + count + " running)");
    }
  }

  public boolean isInProgress() {
    return running.get() > 0;
  }
}
