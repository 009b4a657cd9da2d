package jetbrains.charisma.links.iterable;

import java.util.Map;

import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.exodus.entitystore.Entity;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * The links of an issue under the given associations, as association name and other issue.
 */
public class LinkAssociationIterable extends LinksIterable<Pair<String, Entity>> {
  public LinkAssociationIterable(@NotNull Entity fromIssue, @NotNull Map<String, Link_Direction> associations) {
    super(fromIssue, associations);
  }

  protected Pair<String, Entity> transform(Entity oppositeIssue, Entity linkPrototype, String associationName, boolean outward) {
    return new Pair<String, Entity>(associationName, oppositeIssue);
  }
}
