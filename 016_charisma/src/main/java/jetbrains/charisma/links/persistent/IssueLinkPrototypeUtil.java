/*
 * Static helpers for reading, querying and changing the links between issue entities. Each
 * directed link type maps to one or more association names held by the linkAssociationsCache bean.
 * The public overloads resolve a DirectedLink, a direction or all links into a set or map of
 * association names, then hand it to the private or package-level set-based variants. Reads return
 * association iterables or entity-store queries. The added and removed variants and the cycle
 * check use the pending changes of a transient entity, so they need the issue to be a
 * TransientEntity inside a transaction.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.links.iterable.LinkAssociationIterable;
import jetbrains.charisma.links.iterable.LinkSourceTargetIterable;
import jetbrains.charisma.links.iterable.LinkedIssuesIterable;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIteratorWithPropId;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import kotlin.Pair;

import org.apache.commons.lang.StringUtils;

public class IssueLinkPrototypeUtil {


  /**
   * Returns linked issues of the given Issue for the specified directed link.
   */
  public static Iterable<Entity> getLinkedIssues(Entity _this, final DirectedLink link) {
    // Delegates to the set overload below, which picks between single-name and multi-name
    // association lookups.
    return getLinkedIssues(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  /**
   * Returns linked issues of the given Issue associated with the specified type.
   */
  public static Iterable<Entity> getLinkedIssues(Entity _this, Entity linkPrototype, boolean outward) {
    // The prototype's persistent class gives the association name for the requested side, so
    // outward and inward links of one type are read from different associations.
    Iterable<Entity> issues = AssociationSemantics.getToMany(_this, ((AbstractIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "AbstractIssueLinkPrototype")).getAssociationName(outward, linkPrototype));
    return issues;
  }

  /**
   * Returns only the links added to this transient issue in the current transaction, not the ones
   * already stored.
   */
  public static Iterable<Entity> getAddedLinkedIssues(Entity _this, final DirectedLink link) {
    return getAddedLinkedIssues(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> getRemoveLinkedIssues(Entity _this, final DirectedLink link) {
    return getRemoveLinkedIssues(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<LinkImpl> getAccessibleNonDraftLinks(Entity _this) {
    // Takes links in both directions, then keeps only those whose target issue is not a draft and
    // is accessible for READ.
    Iterable<LinkImpl> result = new LinkedIssuesIterable(_this, LinkDirection.BOTH);

    return Sequence.fromIterable(result).where(new IWhereFilter<LinkImpl>() {
      public boolean accept(LinkImpl it) {
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(it.getTo(), "Issue")).isDraft(it.getTo())) && ((IssueImpl) DnqUtils.getPersistentClassInstance(it.getTo(), "Issue")).isAccessible(Operation.READ, it.getTo());
      }
    });
  }

  public static Iterable<Entity> getAllLinkedIssues(Entity _this) {
    // EMPTY acts as a start marker checked by identity: the first association's result is used as
    // is, and later ones are unioned onto it. With no associations at all, EMPTY is returned.
    Iterable<Entity> issues = EntityIterableBase.EMPTY;
    for (String association : SetSequence.fromSet(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations())) {
      Iterable<Entity> linked = AssociationSemantics.getToMany(_this, association);
      issues = (issues == EntityIterableBase.EMPTY ? linked : QueryOperations.union(issues, linked));
    }
    return issues;
  }

  public static Iterable<Entity> getAllAddedLinkedIssues(Entity _this) {
    Set<String> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations();
    return getAddedLinkedIssues(_this, associations);
  }

  public static Iterable<Entity> getAllRemovedLinkedIssues(Entity _this) {
    Set<String> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations();
    return getRemoveLinkedIssues(_this, associations);
  }

  public static void clearAllLinks(Entity _this, LinkDirection direction) {
    clearLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(direction));
  }

  public static void clearLinks(Entity _this, DirectedLink directedLink) {
    clearLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(directedLink));
  }

  /**
   * clearManyToMany receives both the association name and its opposite, so each link is removed
   * from this issue and from the issue on the other end.
   */
  public static void clearLinks(Entity _this, Map<String, Link_Direction> associationNames) {
    for (IMapping<String, Link_Direction> association : MapSequence.fromMap(associationNames)) {
      Link_Direction link = association.value();
      String oppositeAssociationName = link.getOppositeAssociationName();
      UndirectedAssociationSemantics.clearManyToMany(_this, association.key(), oppositeAssociationName);
    }
  }

  public static void assertNoAggregationLinkCycles(Entity _this) {
    // Maps each inward aggregation association name to its link prototype; the prototype supplies
    // the link name shown in the error.
    Map<String, Entity> inwardAssociations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getInwardAggregationAssociations();
    // Only links added in the current transaction are checked, so a cycle formed entirely by links
    // that are already stored is not examined here.
    EntityIteratorWithPropId iter = (EntityIteratorWithPropId) AssociationSemantics.getAddedLinks((TransientEntity) _this, MapSequence.fromMap(inwardAssociations).keySet()).iterator();
    while (iter.hasNext()) {
      String associationName = iter.currentLinkName();
      Entity linkPrototype = MapSequence.fromMap(inwardAssociations).get(associationName);
      assertNoAggregationLinkCycles(_this, associationName, DnqUtils.cast(iter.next(), "Issue"), linkPrototype);
    }
  }

  /**
   * Follows the first entity of associationName upward from parent until it reaches an issue with
   * none. If an issue already on the path is reached again, a ConstraintsValidationException is
   * thrown. Example: this issue A gets parent B while B's parent is A. The path starts as {A}; B
   * is not on it, so B is added. Next comes A, which is on the path, so the message lists A → B →
   * A.
   */
  private static void assertNoAggregationLinkCycles(final Entity _this, final String associationName, Entity parent, final Entity linkPrototype) {
    // A LinkedHashSet keeps insertion order, so the message lists the issues in the order they
    // were walked.
    Set<Entity> path = SetSequence.fromSet(new LinkedHashSet<Entity>());
    SetSequence.fromSet(path).addElement(_this);
    while (!(EntityOperations.equals(parent, null))) {
      if (QueryOperations.contains(path, parent)) {
        String msg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototypeUtil.{link_name}_link_cycle_detected", StringUtils.capitalize(PrimitiveAssociationSemantics.<String>get(linkPrototype, "name", String.class, null)));
        StringBuilder message = new StringBuilder(msg);
        for (Entity issue : SetSequence.fromSet(path)) {
          message.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).append(" → ");
        }
        message.append(((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).getId(parent));
        throw new ConstraintsValidationException(new UserConstraintValidationException(message.toString(), (TransientEntity) _this));
      }
      SetSequence.fromSet(path).addElement(parent);
      // Only the first parent is followed, so for an association that holds several entities the
      // other branches are not walked.
      parent = QueryOperations.getFirst(AssociationSemantics.getToMany(parent, associationName));
    }
  }

  /**
   * Re-points every link of this issue, in both directions, to newIssue and keeps the direction.
   * For outward associations newIssue becomes the source; for inward ones it becomes the target.
   * Each link is created on newIssue before it is removed from this issue.
   */
  public static void moveAllLinksTo(Entity _this, Entity newIssue) {
    Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    for (IMapping<String, Link_Direction> mapping : MapSequence.fromMap(associations)) {
      Entity proto = mapping.value().linkPrototype();
      boolean outward = mapping.value().outward();
      Iterable<Entity> oppIssues = AssociationSemantics.getToMany(_this, mapping.key());
      // The linked issues are copied into a list first, because unlink changes the association
      // being iterated.
      for (Entity oppIssue : Sequence.fromIterable(oppIssues).toListSequence()) {
        if (outward) {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).link(newIssue, oppIssue, proto);
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).unlink(_this, oppIssue, proto);
        } else {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).link(oppIssue, newIssue, proto);
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).unlink(oppIssue, _this, proto);
        }
      }
    }
  }

  public static boolean hasLinksChanges(Entity _this) {
    // True if any association gained or lost a linked issue in the current transaction.
    return !(QueryOperations.isEmpty(getAllAddedLinkedIssues(_this))) || !(QueryOperations.isEmpty(getAllRemovedLinkedIssues(_this)));
  }

  public static boolean hasLinksChanges(Entity _this, final DirectedLink link) {
    return !(QueryOperations.isEmpty(getAddedLinkedIssues(_this, link))) || !(QueryOperations.isEmpty(getRemoveLinkedIssues(_this, link)));
  }

  public static Iterable<Entity> whereHasLinks(Iterable<Entity> _this) {
    return whereHasLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations());
  }

  public static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, DirectedLink link) {
    return whereHasLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, DirectedLink link, Entity target) {
    return whereHasLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link), target);
  }

  /*package*/
  static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, Set<String> associations) {
    NodeBase node = null;
    for (String association : SetSequence.fromSet(associations)) {
      LinkNotNull linkNotNull = new LinkNotNull(association);
      node = (node == null ? linkNotNull : new Or(node, linkNotNull));
    }
    Iterable<Entity> result = null;
    if (node != null) {
      result = QueryOperations.query(_this, "Issue", node);
    }
    return result;
  }

  /*package*/
  static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, Set<String> associations, Entity target) {
    NodeBase node = null;
    for (String association : SetSequence.fromSet(associations)) {
      LinkEqual linkEqual = new LinkEqual(association, target);
      node = (node == null ? linkEqual : new Or(node, linkEqual));
    }
    Iterable<Entity> result = null;
    if (node != null) {
      result = QueryOperations.query(_this, "Issue", node);
    }
    return result;
  }

  public static Iterable<Entity> whereHasNoLinks(Iterable<Entity> _this, DirectedLink link) {
    return whereHasNoLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  /*package*/
  static Iterable<Entity> whereHasNoLinks(Iterable<Entity> _this, Set<String> associations) {
    NodeBase node = null;
    for (String association : SetSequence.fromSet(associations)) {
      LinkEqual linkNull = new LinkEqual(association, null);
      node = (node == null ? linkNull : new And(node, linkNull));
    }
    Iterable<Entity> result = null;
    if (node != null) {
      result = QueryOperations.query(_this, "Issue", node);
    }
    return result;
  }

  public static Iterable<Entity> getLinkedIssuesByRole(Entity _this, String role) {

    // Returns null when the role matches no directed link.
    DirectedLink directedLink = DirectedLink.find(role);
    return directedLink != null ? getLinkedIssues(_this, directedLink) : null;
  }

  /**
   * Only outward associations are used, so each link is reported once, from its source side.
   * Issues are first narrowed to those with at least one outward link; each is then expanded into
   * its source-target pairs.
   */
  public static Iterable<LinkSourceTarget> selectLinks(Iterable<Entity> _this) {
    final Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.OUTWARD);
    Iterable<Entity> issuesWithLinks = whereHasLinks(_this, MapSequence.fromMap(associations).keySet());
    return Sequence.fromIterable(issuesWithLinks).translate(new ITranslator2<Entity, LinkSourceTarget>() {
      public Iterable<LinkSourceTarget> translate(Entity source) {
        return new LinkSourceTargetIterable(source, associations);
      }
    });
  }

  /**
   * Collects, in iteration order, every association of this issue that leads to toIssue, then maps
   * each association to its role. Entities are matched on local id alone.
   */
  public static Iterable<String> getLinkRolesFromIssueToIssue(Entity _this, Entity toIssue) {
    final Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    final EntityId toIssueId = DnqUtils.toPersistentId(toIssue);
    Set<String> foundAssociations = SetSequence.fromSet(new LinkedHashSet<String>());
    LinkAssociationIterable associatedEntities = new LinkAssociationIterable(_this, associations);
    for (Pair<String, Entity> associated : Sequence.fromIterable(associatedEntities)) {
      EntityId id = associated.getSecond().getId();
      if (id.getLocalId() == toIssueId.getLocalId()) {
        SetSequence.fromSet(foundAssociations).addElement(associated.getFirst());
      }
    }
    // Collecting into a LinkedHashSet means two associations with the same role yield that role
    // once.
    return SetSequence.fromSetWithValues(new LinkedHashSet<String>(), SetSequence.fromSet(foundAssociations).select(new ISelector<String, String>() {
      public String select(String it) {
        return MapSequence.fromMap(associations).get(it).getRole();
      }
    }));
  }

  /**
   * Adds the capitalized role of each directed link that has at least one linked issue; the set
   * drops repeated roles.
   */
  public static Iterable<String> getDistinguishableDirectedLinks(Entity _this) {
    Set<String> directedLinks = SetSequence.fromSet(new LinkedHashSet<String>());
    for (DirectedLink directedLink : Sequence.fromIterable(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllDirectedLinks())) {
      if (!(QueryOperations.isEmpty(getLinkedIssues(_this, directedLink)))) {
        SetSequence.fromSet(directedLinks).addElement(directedLink.getCapitalizedRole());
      }
    }
    return directedLinks;
  }

  /**
   * An empty set gives EMPTY without a query; a single name uses the single-association lookup;
   * several names use the set lookup.
   */
  public static Iterable<Entity> getLinkedIssues(Entity _this, final Set<String> associations) {
    Iterable<Entity> issues;
    if (SetSequence.fromSet(associations).isEmpty()) {
      issues = EntityIterableBase.EMPTY;
    } else {
      if (SetSequence.fromSet(associations).count() == 1) {
        issues = AssociationSemantics.getToMany(_this, SetSequence.fromSet(associations).first());
      } else {
        issues = AssociationSemantics.getToMany(_this, associations);
      }
    }
    return issues;
  }

  private static Iterable<Entity> getAddedLinkedIssues(Entity _this, final Set<String> associations) {
    // The cast requires a transient entity; pending additions are known only for entities in the
    // current transaction.
    EntityIterable issues = AssociationSemantics.getAddedLinks((TransientEntity) _this, associations);
    return issues;
  }

  private static Iterable<Entity> getRemoveLinkedIssues(Entity _this, final Set<String> associations) {
    EntityIterable issues = AssociationSemantics.getRemovedLinks((TransientEntity) _this, associations);
    return issues;
  }
}
