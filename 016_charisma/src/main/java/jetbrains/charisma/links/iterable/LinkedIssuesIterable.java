package jetbrains.charisma.links.iterable;

import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

/**
 * The links of an issue of every type on the given side, as links seen from the issue.
 */
public class LinkedIssuesIterable extends LinksIterable<LinkImpl> {
  public LinkedIssuesIterable(@NotNull Entity fromIssue, @NotNull LinkDirection direction) {
    super(fromIssue, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(direction));
  }

  protected LinkImpl transform(Entity oppositeIssue, Entity linkPrototype, String associationName, boolean outward) {
    return new LinkImpl(linkPrototype, fromIssue, oppositeIssue, outward, associationName);
  }
}
