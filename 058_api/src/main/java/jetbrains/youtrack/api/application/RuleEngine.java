package jetbrains.youtrack.api.application;

/**
 * The workflow rules engine (bean "ruleEngine"). A thread can be put on the ignore list while it
 * does changes rules must not react to (imports, refactorings, system applies); the calls nest,
 * so each addIgnoreThread is paired with a removeIgnoreThread in a finally block.
 */
public interface RuleEngine {
  /**
   * Whether rules are to skip the changes of the current thread.
   */
  boolean isIgnoreThread();

  void addIgnoreThread();

  void removeIgnoreThread();
}
