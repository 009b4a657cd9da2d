// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Runs code in a transient session: the thread's current one if there is one, else a new one that
 * is committed when the code returns and aborted when it throws.
 */
public class _Txn {
  private _Txn() {
  }

  private interface Body<T> {
    T run() throws Throwable;
  }

  private static <T> T inSession(boolean readonly, boolean alwaysNew, Body<T> body) {
    TransientEntityStore store = DnqUtils.getTransientStore();
    TransientStoreSession current = store.getThreadSession();
    if (current != null && !alwaysNew && (readonly || !current.isReadonly())) {
      return call(body);
    }
    TransientStoreSession session = readonly ? store.beginReadonlySession() : store.beginSession();
    boolean ok = false;
    try {
      T result = call(body);
      ok = true;
      return result;
    } finally {
      if (ok) {
        if (readonly) {
          session.abort();
        } else {
          session.commit();
        }
      } else {
        session.abort();
      }
    }
  }

  private static <T> T call(Body<T> body) {
    try {
      return body.run();
    } catch (RuntimeException e) {
      throw e;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  public static void run(final _FunctionTypes._void_P0_E0 code) {
    inSession(false, false, new Body<Object>() {
      public Object run() {
        code.invoke();
        return null;
      }
    });
  }

  public static void runNew(final _FunctionTypes._void_P0_E0 code) {
    inSession(false, true, new Body<Object>() {
      public Object run() {
        code.invoke();
        return null;
      }
    });
  }

  public static void runReadonly(final _FunctionTypes._void_P0_E0 code) {
    inSession(true, false, new Body<Object>() {
      public Object run() {
        code.invoke();
        return null;
      }
    });
  }

  public static <E extends Throwable> void runReadonly(final _FunctionTypes._void_P0_E1<E> code) {
    inSession(true, false, new Body<Object>() {
      public Object run() throws Throwable {
        code.invoke();
        return null;
      }
    });
  }

  public static <T> T eval(final _FunctionTypes._return_P0_E0<T> code) {
    return inSession(false, false, new Body<T>() {
      public T run() {
        return code.invoke();
      }
    });
  }

  public static <T> T evalReadonly(final _FunctionTypes._return_P0_E0<T> code) {
    return inSession(true, false, new Body<T>() {
      public T run() {
        return code.invoke();
      }
    });
  }
}
