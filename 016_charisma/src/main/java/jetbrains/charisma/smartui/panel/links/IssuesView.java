/*
 * Groups the links of one issue by link prototype and direction for display, and loads them lazily
 * on the first call to a getter that needs them. load walks the records from getIterable once and
 * caches each prototype's presentation names. It sorts links into LinkedIssuesInfo groups keyed by
 * DirectedLink and keeps only targets the user may read that are not drafts. It then trims each
 * group to a page and records the cut count in more. size doubles as the loaded flag, and init
 * clears it so the next loading getter rebuilds everything.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.links.persistent.DirectedLink;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.Link;
import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.links.persistent.LinkNameTargetOutward;
import jetbrains.charisma.links.persistent.LinksModelIterable;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.entitystore.util.EntityIdSetFactory;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import org.joda.time.DateTimeFieldType;

public class IssuesView {

  /**
   * Page size per group used by the static get factory through the private constructor.
   */
  public static final Integer DEFAULT_MAX_SHOW = 20;

  /**
   * Per-group limit on kept links, used whenever show has no entry for a group.
   */
  public final int maxShow;
  protected final Entity issue;
  /**
   * -1 means not loaded yet. Otherwise it counts every iterated link record, including those whose
   * target failed the access or draft check.
   */
  protected int size = -1;
  /**
   * Distinct target issues that passed the access and draft checks; a target reached through two
   * link types counts once.
   */
  protected int permittedIssuesSize = -1;
  /**
   * Becomes true once any record is iterated, even if every target is then filtered out and no
   * group survives.
   */
  protected boolean hasLinks;
  protected Map<DirectedLink, LinkedIssuesInfo> linkedIssues;
  /**
   * Per group, how many visible links the page trim dropped.
   */
  protected Map<DirectedLink, Integer> more;
  /**
   * Optional per-group page sizes read by getMax; a null map or a missing key falls back to
   * maxShow.
   */
  protected Map<DirectedLink, Integer> show;

  public IssuesView(Entity _issue, int _maxShow) {
    issue = _issue;
    maxShow = _maxShow;
    init();
  }

  private IssuesView(Entity _issue) {
    this(_issue, DEFAULT_MAX_SHOW);
  }

  public void load() {
    // Runs only while size is negative, so repeated getter calls reuse the first result until init
    // resets it.
    if (size < 0) {
      int count = 0;
      // per prototype: outward presentation, inward presentation, directed flag
      Map<Long, Tuples._3<String, String, Boolean>> protoCache = MapSequence.fromMap(new HashMap<Long, Tuples._3<String, String, Boolean>>());
      EntityIdSet distinctLinkedIds = EntityIdSetFactory.newSet();
      for (LinkNameTargetOutward data : Sequence.fromIterable(getIterable())) {
        hasLinks = true;
        Entity prototype = data.prototype();
        long protoId = prototype.getId().getLocalId();
        Tuples._3<String, String, Boolean> names = MapSequence.fromMap(protoCache).get(protoId);
        if (names == null) {
          // Directed prototypes get a separate inward presentation. Undirected ones reuse the
          // outward text for both sides, so both directions build a key from the same prototype,
          // BOTH and the same name.
          String sourceToTarget = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).getSourceToTargetPresentation(prototype);
          if ((Boolean) PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null)) {
            names = MultiTuple.<String, String, Boolean>from(sourceToTarget, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).getTargetToSourcePresentation(prototype), true);
          } else {
            names = MultiTuple.<String, String, Boolean>from(sourceToTarget, sourceToTarget, false);
          }
          MapSequence.fromMap(protoCache).put(protoId, names);
        }
        DirectedLink directedLink;
        // Outward records use the outward name and OUTWARD direction, while inward records use the
        // inward name and INWARD. Undirected prototypes always use BOTH.
        if (data.outward()) {
          directedLink = new DirectedLink(prototype, (names._2() ? LinkDirection.OUTWARD : LinkDirection.BOTH), names._0());
        } else {
          directedLink = new DirectedLink(prototype, (names._2() ? LinkDirection.INWARD : LinkDirection.BOTH), names._1());
        }

        // Groups are created before the target is checked, so a group may end up with no visible
        // links; such groups are removed after the loop.
        LinkedIssuesInfo linkedIssues = MapSequence.fromMap(this.linkedIssues).get(directedLink);
        if (linkedIssues == null) {
          linkedIssues = new LinkedIssuesInfo();
          MapSequence.fromMap(this.linkedIssues).put(directedLink, linkedIssues);
        }
        Entity target = data.target();
        // Only readable, non-draft targets become visible links and count toward
        // permittedIssuesSize, but count below still increments for the rest.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).isAccessible(Operation.READ, target) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).isDraft(target))) {
          distinctLinkedIds = distinctLinkedIds.add(target.getId());
          // The cached names become the outward and inward roles, and the record's linkName
          // becomes the id prefix of the LinkImpl.
          LinkImpl link = new LinkImpl(directedLink.getPrototype(), issue, target, data.outward(), names._0(), names._1(), data.linkName());
          // unresolved issues go to the front of the list
          if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(target, "resolved", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
            // Example: with iteration order A unresolved, B resolved, C unresolved, the list
            // becomes C, A, B and unresolvedCount is 2.
            linkedIssues.unresolvedCount++;
            ListSequence.fromList(linkedIssues.issueLinks).insertElement(0, link);
          } else {
            ListSequence.fromList(linkedIssues.issueLinks).addElement(link);
          }
        }
        count++;
      }

      // drop empty groups and trim the rest to the visible page
      Iterator<DirectedLink> itr = linkedIssues.keySet().iterator();
      while (itr.hasNext()) {
        DirectedLink link = itr.next();
        LinkedIssuesInfo linkedIssuesInfo = linkedIssues.get(link);
        List<Link> all = linkedIssuesInfo.issueLinks;
        if (ListSequence.fromList(all).isEmpty()) {
          itr.remove();
        } else {
          // Example: 25 visible links with a limit of 20 keep the first 20 and store 5 in more.
          // unresolvedCount is carried over from the full list, not recounted on the page.
          List<Link> page = ListSequence.fromList(all).take(getMax(link)).toListSequence();
          linkedIssues.put(link, new LinkedIssuesInfo(page, linkedIssuesInfo.unresolvedCount));
          more.put(link, (ListSequence.fromList(all).count() - ListSequence.fromList(page).count()));
        }
      }
      size = count;
      permittedIssuesSize = distinctLinkedIds.count();
    }
  }

  /**
   * Supplies the raw link records, built from the issue and the link associations in both
   * directions taken from the Spring-located cache; subclasses may override it.
   */
  protected Iterable<LinkNameTargetOutward> getIterable() {
    return new LinksModelIterable(issue, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH));
  }

  /**
   * The constructor calls this, so the maps exist before any load. The LinkedHashMap keeps groups
   * in the order first met while iterating.
   */
  public void init() {
    size = -1;
    hasLinks = false;
    more = new HashMap<DirectedLink, Integer>();
    linkedIssues = new LinkedHashMap<DirectedLink, LinkedIssuesInfo>();
  }

  public Entity getIssue() {
    return issue;
  }

  public int getSize() {
    load();
    return size;
  }

  public int getPermittedIssuesSize() {
    load();
    return permittedIssuesSize;
  }

  public boolean hasLinks() {
    load();
    return hasLinks;
  }

  public Map<DirectedLink, LinkedIssuesInfo> getLinkedIssues() {
    load();
    return linkedIssues;
  }

  /**
   * Does not call load, so a loading getter must run first for the group's entry to exist.
   */
  public int getMore(DirectedLink link) {
    return MapSequence.fromMap(more).get(link);
  }

  /**
   * Uses the show entry for the group if there is one, and maxShow otherwise.
   */
  protected Integer getMax(DirectedLink link) {
    if (show == null) {
      return maxShow;
    }
    Integer max = MapSequence.fromMap(show).get(link);
    if (max == null) {
      return maxShow;
    }
    return max;
  }

  /**
   * Builds a view with the default page size of 20.
   */
  public static IssuesView get(Entity issue) {
    return new IssuesView(issue);
  }

  /**
   * Holds the visible links of one DirectedLink group, with unresolved targets first.
   */
  public class LinkedIssuesInfo {
    private final List<Link> issueLinks;
    /**
     * Number of unresolved targets among all visible links of the group, before the page trim.
     */
    private int unresolvedCount = 0;

    /**
     * Used by load while collecting; starts with an empty list that load appends to.
     */
    private LinkedIssuesInfo() {
      issueLinks = ListSequence.fromList(new LinkedList<Link>());
    }

    public LinkedIssuesInfo(List<Link> issueLinks, int unresolvedCount) {
      this.issueLinks = issueLinks;
      this.unresolvedCount = unresolvedCount;
    }

    public List<Link> getIssueLinks() {
      return issueLinks;
    }

    public int getUnresolvedCount() {
      return unresolvedCount;
    }
  }

}
