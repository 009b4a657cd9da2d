/*
 * Walks every issue linked to one issue, one association at a time, and turns each into a T
 * through the subclass's transform. For each association name, the map supplies a Link_Direction
 * whose prototype and outward flag are passed to transform along with the name. Each iterator
 * keeps its own cursor over the map's keys and the entity iterator of the current non-empty
 * association. hasNext moves that cursor forward and next depends on it; removal is not supported.
 */
package jetbrains.charisma.links.iterable;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * Iterable for all the links of a particular issue.
 */
public abstract class LinksIterable<T> implements Iterable<T> {
  private Map<String, Link_Direction> associations;
  protected final Entity fromIssue;

  public LinksIterable(@NotNull Entity fromIssue, @NotNull Map<String, Link_Direction> associations) {
    this.associations = associations;
    this.fromIssue = fromIssue;
  }

  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private Pair<String, Iterator<Entity>> associationEntityIterator = null;
      private Iterator<String> associationNameIterator = SetSequence.fromSet(MapSequence.fromMap(associations).keySet()).iterator();

      public boolean hasNext() {
        // Advances only when there is no current association or it is exhausted, so repeated
        // hasNext calls never skip an entity.
        if(associationEntityIterator == null || !associationEntityIterator.getSecond().hasNext()) {
          findNextAssociationEntityIterator();
        }
        return associationEntityIterator != null && associationEntityIterator.getSecond().hasNext();
      }

      // Skips associations with no linked entities. With keys a (two issues), b (none) and c
      // (one), the iterator yields a's two, passes over b, then yields c's one. When no key
      // remains, the current pair stays null and hasNext returns false.
      private void findNextAssociationEntityIterator() {
        associationEntityIterator = null;
        while(associationEntityIterator == null && associationNameIterator.hasNext()) {
          String nextAssociationName = associationNameIterator.next();
          Iterator<Entity> it = AssociationSemantics.getToMany(fromIssue, nextAssociationName).iterator();
          if(it.hasNext())
            associationEntityIterator = new Pair(nextAssociationName, it);
        }
      }

      public T next() {
        // Calling hasNext first positions the iterator on a non-empty association, so the pair
        // read below is never null.
        if(!hasNext())
          throw new NoSuchElementException();
        Entity oppositeIssue = DnqUtils.cast(associationEntityIterator.getSecond().next(), "Issue");
        String currentAssociationName = associationEntityIterator.getFirst();
        Link_Direction direction = MapSequence.fromMap(associations).get(currentAssociationName);
        return LinksIterable.this.transform(oppositeIssue, direction.linkPrototype(), currentAssociationName, direction.outward());
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  protected abstract T transform(Entity oppositeIssue, Entity linkPrototype, String associationName, boolean outward);
}
