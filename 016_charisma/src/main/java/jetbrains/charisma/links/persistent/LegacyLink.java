/*
 * Wraps a stored "IssueLink" entity as a Link seen from one issue. The constructor works out the
 * far end and whether the issue is the source. The type name, role names and id are read from the
 * entity and its linkType on every call, and unlinking hands the entity to the IssueLink
 * persistent class.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.issue.IssueLinkImpl;

/**
 * A link kept the old way, as an "IssueLink" entity with linkType, source and target, seen from
 * one of its issues.
 */
public class LegacyLink extends Link {
  private final Entity link;

  public LegacyLink(Entity issue, Entity link) {
    // The link is outward only when its "source" equals the given issue. A link where the issue is
    // the target gets false, and opposite then returns the source.
    super(issue, opposite(issue, link), EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), issue));
    this.link = link;
  }

  private static Entity opposite(Entity issue, Entity link) {
    return EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), issue) ? AssociationSemantics.getToOne(link, "target") : AssociationSemantics.getToOne(link, "source");
  }

  private Entity linkType() {
    return AssociationSemantics.getToOne(link, "linkType");
  }

  @Override
  public void unlink() {
    ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(link, "IssueLink")).detach(link);
  }

  @Override
  public String getId() {
    // The id is the IssueLink entity's own id string, so both issues of the link see the same id.
    return link.toIdString();
  }

  @Override
  public String getLinkTypeName() {
    return (String) PrimitiveAssociationSemantics.get(linkType(), "name", String.class, null);
  }

  @Override
  public String getLinkOutwardRole() {
    return (String) PrimitiveAssociationSemantics.get(linkType(), "sourceToTarget", String.class, null);
  }

  @Override
  public String getLinkInwardRole() {
    Entity type = linkType();
    // A directed type shows its targetToSource name to the target. An undirected type shows
    // sourceToTarget from both ends, and a missing directed flag counts as undirected.
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(type, "directed", Boolean.class, null)) ? (String) PrimitiveAssociationSemantics.get(type, "targetToSource", String.class, null) : (String) PrimitiveAssociationSemantics.get(type, "sourceToTarget", String.class, null);
  }
}
