/*
 * Turns each link that LinksIterable finds from an issue into a LinkSourceTarget holding the link
 * type, the source issue and the target issue.
 */
package jetbrains.charisma.links.iterable;

import java.util.Map;

import jetbrains.charisma.links.persistent.LinkSourceTarget;
import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * The links of an issue under the given associations, as type, source and target.
 */
public class LinkSourceTargetIterable extends LinksIterable<LinkSourceTarget> {
  public LinkSourceTargetIterable(@NotNull Entity fromIssue, @NotNull Map<String, Link_Direction> associations) {
    super(fromIssue, associations);
  }

  /**
   * On an outward link fromIssue is the source, so it comes first. On an inward link the opposite
   * issue is the source and fromIssue is the target.
   */
  protected LinkSourceTarget transform(Entity oppositeIssue, Entity linkPrototype, String associationName, boolean outward) {
    return outward ? new LinkSourceTarget(linkPrototype, fromIssue, oppositeIssue) : new LinkSourceTarget(linkPrototype, oppositeIssue, fromIssue);
  }
}
