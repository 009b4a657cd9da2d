package jetbrains.charisma.context;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * A context that keeps what it collects, per issue, for the reply: messages, selected state
 * transitions, data and the drafts created.
 */
public interface StatefulContext extends Context {
  Map<Entity, List<String>> getMessages();

  Map<Entity, List<ContextData>> getData();

  void addSelectedTransition(String transition, Entity issue);

  void addData(Entity key, ContextData value);

  boolean isNewDraft(Entity issue);

  /**
   * A fresh context for the next request of the same client.
   */
  StatefulContext reset();
}
