// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;

/**
 * The entities that still link (through one link) to an entity being removed. Types can override
 * getDescription() to word the message; the default names the link and the entities.
 */
public class IncomingLinkViolation {
  private static final int MAX_ENTITIES = 10;
  private final String linkName;
  private Entity target;
  private final List<Entity> entities = new ArrayList<Entity>();
  private boolean hasMore;

  public IncomingLinkViolation(String linkName) {
    this.linkName = linkName;
  }

  public String getLinkName() {
    return linkName;
  }

  /** Adds an entity that links to the target; returns false once enough were collected. */
  public boolean addEntity(Entity linkedEntity, Entity target) {
    this.target = target;
    if (entities.size() >= MAX_ENTITIES) {
      hasMore = true;
      return false;
    }
    entities.add(linkedEntity);
    return true;
  }

  public List<Entity> getEntities() {
    return entities;
  }

  public Collection<String> getDescription() {
    StringBuilder sb = new StringBuilder();
    for (Entity e : entities) {
      sb.append(sb.length() == 0 ? "" : ", ").append(e);
    }
    if (hasMore) {
      sb.append(", ...");
    }
    return Collections.singletonList(linkName + " of " + sb + " refers to " + target);
  }

  /** One message for all linked entities of one type. */
  protected Collection<String> createPerTypeErrorMessage(MessageBuilder builder) {
    Map<String, List<Entity>> byType = new LinkedHashMap<String, List<Entity>>();
    for (Entity e : entities) {
      List<Entity> list = byType.get(e.getType());
      if (list == null) {
        list = new ArrayList<Entity>();
        byType.put(e.getType(), list);
      }
      list.add(e);
    }
    List<String> result = new ArrayList<String>();
    for (List<Entity> list : byType.values()) {
      result.add(builder.build(list, target, hasMore));
    }
    return result;
  }

  /** One message for each linked entity. */
  protected Collection<String> createPerInstanceErrorMessage(MessageBuilder builder) {
    List<String> result = new ArrayList<String>();
    for (Entity e : entities) {
      result.add(builder.build(Collections.singletonList(e), target, hasMore));
    }
    return result;
  }
}
