package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "linkAssociationsCache" bean: which issue associations hold links, of which type and in
 * which direction. Each link type (IssueLinkPrototype) stores its links under two associations
 * of the issues: the source keeps its targets under the source-to-target name (outward), the
 * target keeps its sources under the target-to-source name (inward).
 * <p>
 * The association names of the types are read from the database and kept until
 * {@link #refresh()}, or until the number of link types changes; the rest is derived from them.
 * Methods must be called inside a transaction.
 */
public class LinkAssociationsCache {
  private volatile Snapshot snapshot;

  /**
   * Reads the link types again.
   */
  public void refresh() {
    snapshot = read();
  }

  private Snapshot current() {
    Snapshot s = snapshot;
    if (s == null || s.types.size() != QueryOperations.getSize(QueryOperations.queryGetAll("IssueLinkPrototype"))) {
      s = read();
      snapshot = s;
    }
    return s;
  }

  private static Snapshot read() {
    List<TypeInfo> types = new ArrayList<TypeInfo>();
    for (Entity prototype : QueryOperations.queryGetAll("IssueLinkPrototype")) {
      IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype");
      types.add(new TypeInfo(prototype.getId(),
          (String) PrimitiveAssociationSemantics.get(prototype, "sourceToTargetAssociationName", String.class, null),
          (String) PrimitiveAssociationSemantics.get(prototype, "targetToSourceAssociationName", String.class, null),
          Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null)),
          Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(prototype, "aggregation", Boolean.class, null))));
    }
    return new Snapshot(types);
  }

  private static Entity entity(EntityId id) {
    return DnqUtils.getCurrentTransientSession().getEntity(id);
  }

  /**
   * Association name to what it holds, for every link type, for the given side.
   */
  public Map<String, Link_Direction> getAssociations(LinkDirection direction) {
    Map<String, Link_Direction> result = new LinkedHashMap<String, Link_Direction>();
    for (TypeInfo type : current().types) {
      addAssociations(result, type, direction);
    }
    return result;
  }

  /**
   * Association name to what it holds, for the given type and side.
   */
  public Map<String, Link_Direction> getAssociations(LinkDirection direction, Entity prototype) {
    Map<String, Link_Direction> result = new LinkedHashMap<String, Link_Direction>();
    for (TypeInfo type : current().types) {
      if (type.id.equals(prototype.getId())) {
        addAssociations(result, type, direction);
      }
    }
    return result;
  }

  public Map<String, Link_Direction> getAssociations(DirectedLink link) {
    return getAssociations(link.getDirection(), link.getPrototype());
  }

  public Set<String> getAssociationsSet(DirectedLink link) {
    return new LinkedHashSet<String>(getAssociations(link).keySet());
  }

  /**
   * The names of all the associations that hold links.
   */
  public Set<String> getAllAssociations() {
    Set<String> result = new LinkedHashSet<String>();
    for (TypeInfo type : current().types) {
      result.add(type.sourceToTarget);
      result.add(type.targetToSource);
    }
    return result;
  }

  /**
   * For the aggregation types (parent and subtask): the association the child keeps its parent
   * under, to the type.
   */
  public Map<String, Entity> getInwardAggregationAssociations() {
    Map<String, Entity> result = new LinkedHashMap<String, Entity>();
    for (TypeInfo type : current().types) {
      if (type.directed && type.aggregation) {
        result.put(type.targetToSource, entity(type.id));
      }
    }
    return result;
  }

  /**
   * Both sides of each directed type, and the one side of each undirected type.
   */
  public Iterable<DirectedLink> getAllDirectedLinks() {
    List<DirectedLink> result = new ArrayList<DirectedLink>();
    for (TypeInfo type : current().types) {
      Entity prototype = entity(type.id);
      if (type.directed) {
        result.add(new DirectedLink(prototype, LinkDirection.OUTWARD));
        result.add(new DirectedLink(prototype, LinkDirection.INWARD));
      } else {
        result.add(new DirectedLink(prototype, LinkDirection.BOTH));
      }
    }
    return result;
  }

  private static void addAssociations(Map<String, Link_Direction> result, TypeInfo type, LinkDirection direction) {
    Entity prototype = entity(type.id);
    IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype");
    // an undirected link is stored from the end with the smaller id, so only BOTH finds all of them
    if (direction != LinkDirection.INWARD) {
      result.put(type.sourceToTarget, new Link_Direction(prototype, true, type.targetToSource, impl.getRoleName(true, prototype)));
    }
    if (direction != LinkDirection.OUTWARD) {
      result.put(type.targetToSource, new Link_Direction(prototype, false, type.sourceToTarget, impl.getRoleName(false, prototype)));
    }
  }

  private static class Snapshot {
    private final List<TypeInfo> types;

    private Snapshot(List<TypeInfo> types) {
      this.types = Collections.unmodifiableList(types);
    }
  }

  private static class TypeInfo {
    private final EntityId id;
    private final String sourceToTarget;
    private final String targetToSource;
    private final boolean directed;
    private final boolean aggregation;

    private TypeInfo(EntityId id, String sourceToTarget, String targetToSource, boolean directed, boolean aggregation) {
      this.id = id;
      this.sourceToTarget = sourceToTarget;
      this.targetToSource = targetToSource;
      this.directed = directed;
      this.aggregation = aggregation;
    }
  }
}
