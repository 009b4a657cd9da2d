/*
 * Collects messages, selected transitions and context data per issue entity, in lists kept in
 * adding order, and remembers which issues are new drafts. The getters hand out the live maps, not
 * copies. Reset returns an empty instance instead of clearing this one.
 */
package jetbrains.charisma.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

/**
 * The context of a request to the internal REST API of the web pages: keeps what the request
 * collects for the page that sent it.
 */
public class StatefulWebrContext implements StatefulContext {
  private final Map<Entity, List<String>> messages = new LinkedHashMap<Entity, List<String>>();
  private final Map<Entity, List<String>> transitions = new LinkedHashMap<Entity, List<String>>();
  private final Map<Entity, List<ContextData>> data = new LinkedHashMap<Entity, List<ContextData>>();
  private final Set<Entity> newDrafts = new HashSet<Entity>();

  /**
   * Creates the key's list on first use, so a stored list is never empty; duplicate values are
   * kept.
   */
  private static <T> void add(Map<Entity, List<T>> map, Entity key, T value) {
    List<T> values = map.get(key);
    if (values == null) {
      values = new ArrayList<T>();
      map.put(key, values);
    }
    values.add(value);
  }

  public Map<Entity, List<String>> getMessages() {
    return messages;
  }

  public Map<Entity, List<ContextData>> getData() {
    return data;
  }

  public void addMessage(String message, Entity issue) {
    add(messages, issue, message);
  }

  public void addSelectedTransition(String transition, Entity issue) {
    add(transitions, issue, transition);
  }

  /**
   * An issue with no transitions gets a fresh empty list that is not stored, so adding to it
   * changes nothing here.
   */
  public List<String> getTransitions(Entity issue) {
    List<String> result = transitions.get(issue);
    return result == null ? new ArrayList<String>() : result;
  }

  public void addData(Entity key, ContextData value) {
    add(data, key, value);
  }

  /**
   * A null issue is never a new draft.
   */
  public boolean isNewDraft(Entity issue) {
    return issue != null && newDrafts.contains(issue);
  }

  public void setNewDraft(Entity issue) {
    newDrafts.add(issue);
  }

  public StatefulContext reset() {
    return new StatefulWebrContext();
  }
}
