// Stand-in for the webr web framework's store session handling, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Runs request code in a store session: a new session is begun when the thread has none, and
 * committed when the code returns (aborted when it throws); a session the thread already has is
 * used as it is.
 */
public final class StoreSessions {
  private StoreSessions() {
  }

  public static void run(boolean transactional, boolean readonly, Runnable code) {
    if (!transactional || DnqUtils.getCurrentTransientSession() != null) {
      code.run();
      return;
    }
    TransientEntityStore store = DnqUtils.getTransientStore();
    TransientStoreSession session = readonly ? store.beginReadonlySession() : store.beginSession();
    boolean ok = false;
    try {
      code.run();
      ok = true;
    } finally {
      if (session.isOpened()) {
        if (ok && !readonly) {
          session.commit();
        } else {
          session.abort();
        }
      }
    }
  }
}
