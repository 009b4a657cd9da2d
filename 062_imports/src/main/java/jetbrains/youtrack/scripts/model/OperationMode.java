package jetbrains.youtrack.scripts.model;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;

/**
 * The access control domain the current thread works in (bean "operationMode"), e.g. IMPORT while
 * an import script runs; null outside such runs.
 */
public class OperationMode {
  private final ThreadLocal<AccessControlDomain> currentControlDomain = new ThreadLocal<AccessControlDomain>();

  public void setCurrentControlDomain(AccessControlDomain domain) {
    currentControlDomain.set(domain);
  }

  public AccessControlDomain getCurrentControlDomain() {
    return currentControlDomain.get();
  }

  public void removeCurrentControlDomain() {
    currentControlDomain.remove();
  }
}
