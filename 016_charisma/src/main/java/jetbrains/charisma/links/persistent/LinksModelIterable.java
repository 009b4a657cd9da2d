package jetbrains.charisma.links.persistent;

import java.util.Map;

import jetbrains.charisma.links.iterable.LinksIterable;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * The links of an issue under the given associations, as association name, other issue,
 * direction and type.
 */
public class LinksModelIterable extends LinksIterable<LinkNameTargetOutward> {
  public LinksModelIterable(@NotNull Entity fromIssue, @NotNull Map<String, Link_Direction> associations) {
    super(fromIssue, associations);
  }

  protected LinkNameTargetOutward transform(Entity oppositeIssue, Entity linkPrototype, String associationName, boolean outward) {
    return new LinkNameTargetOutward(associationName, oppositeIssue, outward, linkPrototype);
  }
}
