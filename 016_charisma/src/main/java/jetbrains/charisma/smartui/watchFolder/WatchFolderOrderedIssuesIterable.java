/*
 * Iter emits the reordered sequence through a one-element look-ahead buffer. It records whether
 * the leading and moved issues were met, which callers can read through hasLeading and hasMoved.
 * It fails with a localized error when more than maxOrderedIssues items are requested, or when the
 * wrapped sequence ends before the moved issue has been emitted. The stored count is written from
 * hasNext, the first time it reports the end.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/*
 * Iterates the wrapped issues with the moved issue re-inserted right after the leading one
 * (or first, when there is no leading issue). When iteration finishes, the number of returned
 * issues is stored in the folder's numberOfOrdered attribute, so only the manually ordered
 * part of the sequence has to be walked.
 */
public class WatchFolderOrderedIssuesIterable implements Iterable<Entity> {

  private Iterable<Entity> wrappedIterable;
  private Entity watchFolder;
  private Entity moved;
  private Entity leading;

  public WatchFolderOrderedIssuesIterable(Iterable wrappedIterable, Entity watchFolder, Entity moved, Entity leading) {
    this.wrappedIterable = wrappedIterable;
    this.watchFolder = watchFolder;
    this.moved = moved;
    this.leading = leading;
  }

  @Override
  public ReorderIterator iterator() {
    return new Iter(wrappedIterable.iterator());
  }

  private class Iter implements ReorderIterator {

    private Iterator<Entity> wrappedIterator;
    private Entity buffer;
    private int counter = 0;
    /**
     * This runs before the initializer block below. The stored count is raised by one to make room
     * for the inserted moved issue, and fillBuffer takes one back whenever it skips the moved
     * issue's old position. Example: stored 3, wrapped A,B,C,D,E, moved D after A gives A,D,B,C
     * and stores 4.
     */
    private int numberOfOrdered = ((Integer) PrimitiveAssociationSemantics.get(watchFolder, "numberOfOrdered", Integer.class, null)).intValue();
    {
      ++numberOfOrdered;
    }
    private boolean done = false;
    /**
     * Limit read from the applicationMetaData bean. next() counts every returned item against it.
     */
    public final int maxAllowed = (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxOrderedIssues", Integer.class, null);
    private boolean hasMoved = false;
    private boolean hasLeading = false;

    public Iter(Iterator<Entity> wrappedIterator) {
      this.wrappedIterator = wrappedIterator;
      // With no leading issue, the moved issue is emitted first and the wrapped iterator is not
      // read until after it.
      if (EntityOperations.equals(leading, null)) {
        buffer = moved;
        hasMoved = true;
      } else {
        fillBuffer();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasLeading() {
      return hasLeading;
    }

    public boolean hasMoved() {
      return hasMoved;
    }

    public Entity next() {
      if (!hasNext()) {
        throw new IllegalStateException(new LocalizationObject("WatchFolderOrderedIssuesIterable.No_next_element_is_available", new Object[0]).getLocalizedMessage());
      } else if (++counter > maxAllowed) {
        throw new LocalizedLogicException(new LocalizationObject("WatchFolderOrderedIssuesIterable.Maximum_custom_order_limit_exceeded_You_can_save_a_custom_order_for_a_maximum_of{0}issues_To_increase_this_amount_contact_your_administrator", new Object[]{Integer.valueOf(maxAllowed)}));
      }
      // Once the moved issue leaves the buffer, done lets hasNext stop as soon as the counter
      // reaches numberOfOrdered.
      if (EntityOperations.equals(buffer, moved)) {
        done = true;
      }
      // Right after the leading issue, the moved issue is placed in the buffer in place of the
      // next wrapped item.
      if (EntityOperations.equals(buffer, leading)) {
        Entity ret = buffer;
        buffer = moved;
        hasMoved = true;
        return ret;
      }
      Entity ret = buffer;
      fillBuffer();
      return ret;
    }

    public boolean hasNext() {
      // A null buffer before done means the wrapped sequence ran out before the moved issue could
      // be emitted.
      if (EntityOperations.equals(buffer, null) && !done) {
        throw new LocalizedLogicException(new LocalizationObject("WatchFolderOrderedIssuesIterable.Could_not_find_an_entity_that_moved_one_should_trail_You_ve_either_exceeded_max_ordered_entities_limit_or_work_on_an_outdated_snapshot", new Object[0]));
      }
      boolean finish = (done && counter >= numberOfOrdered) || EntityOperations.equals(buffer, null);
      if (finish) {
        PrimitiveAssociationSemantics.set(watchFolder, "numberOfOrdered", Integer.valueOf(counter), Integer.class);
      }
      return !finish;
    }

    private void fillBuffer() {
      buffer = wrappedIterator.hasNext() ? wrappedIterator.next() : null;
      // The moved issue's original position is skipped by reading one further. The recursive call
      // then also runs the leading check on the replacement item.
      if (EntityOperations.equals(buffer, moved)) {
        hasMoved = true;
        numberOfOrdered--;
        fillBuffer();
      }
      if (EntityOperations.equals(buffer, leading)) {
        hasLeading = true;
      }
    }
  }
}
