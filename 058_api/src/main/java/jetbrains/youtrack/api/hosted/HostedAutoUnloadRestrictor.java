package jetbrains.youtrack.api.hosted;

/**
 * Asked before a hosted instance is unloaded for inactivity; any restrictor answering false keeps
 * it loaded (e.g. while an import is configured).
 */
public interface HostedAutoUnloadRestrictor {
  boolean canAutoUnload();
}
