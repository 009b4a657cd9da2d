package jetbrains.charisma.misc;

import java.io.IOException;
import java.io.InputStream;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.exodus.entitystore.iterate.PropertyValueIterator;

/**
 * Reads a stored manual order: entity local ids, one after another, from a stream. Each id's value
 * is its position in the order (0 for the first), so that the order can serve as a property index
 * to sort by. Subclasses read one id in their format.
 */
public abstract class AbstractOrderedEntitiesIterator extends EntityIteratorBase implements PropertyValueIterator {
  protected final InputStream is;
  private final int entityTypeId;
  private long nextLocalId;
  private boolean nextRead;
  private int position = -1;

  protected AbstractOrderedEntitiesIterator(EntityIterableBase iterable, InputStream is, int entityTypeId) {
    super(iterable);
    this.is = is;
    this.entityTypeId = entityTypeId;
  }

  /**
   * The next local id of the stream, or -1 at its end.
   */
  protected abstract long gimmeNextId() throws IOException;

  /**
   * Passes over the next ids of the stream.
   */
  protected abstract void doSkip(int skipCount) throws IOException;

  protected boolean hasNextImpl() {
    if (!nextRead) {
      try {
        nextLocalId = gimmeNextId();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      nextRead = true;
    }
    return nextLocalId != -1L;
  }

  protected EntityId nextIdImpl() {
    if (!hasNextImpl()) {
      return null;
    }
    nextRead = false;
    position++;
    return new PersistentEntityId(entityTypeId, nextLocalId);
  }

  public boolean skip(int number) {
    int toSkip = number;
    if (nextRead && toSkip > 0) {
      // the id already read counts as the first skipped one
      nextRead = false;
      if (nextLocalId == -1L) {
        return false;
      }
      position++;
      toSkip--;
    }
    try {
      doSkip(toSkip);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    position += toSkip;
    return hasNextImpl();
  }

  /**
   * The position of the id last returned.
   */
  public Comparable currentValue() {
    return Integer.valueOf(position);
  }

  public boolean dispose() {
    try {
      is.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return super.dispose();
  }
}
