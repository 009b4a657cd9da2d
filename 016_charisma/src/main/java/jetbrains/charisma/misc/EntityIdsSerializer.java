package jetbrains.charisma.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;

/**
 * Writes and rewrites a stored manual order of entities, in the format OrderedEntitiesIterator1
 * reads: each local id as one length byte followed by that many little-endian bytes.
 */
public class EntityIdsSerializer {
  private EntityIdsSerializer() {
  }

  /**
   * Writes the local ids of the entities the iterator gives, in its order; null entries are left out.
   */
  public static void serialize1(Iterator<Entity> entities, OutputStream out) throws IOException {
    while (entities.hasNext()) {
      Entity entity = entities.next();
      if (entity != null) {
        writeId(entity.getId().getLocalId(), out);
      }
    }
  }

  /**
   * Copies a stored order, leaving out the given local id, so that entity loses its manual position.
   */
  public static void resetOrder(long entityId, InputStream in, OutputStream out) throws IOException {
    for (long id = readId(in); id != -1L; id = readId(in)) {
      if (id != entityId) {
        writeId(id, out);
      }
    }
  }

  static void writeId(long id, OutputStream out) throws IOException {
    int size = 0;
    for (long rest = id; rest != 0; rest >>>= 8) {
      size++;
    }
    out.write(size);
    for (int i = 0; i < size; i++) {
      out.write((int) (id >>> (8 * i)) & 0xff);
    }
  }

  static long readId(InputStream in) throws IOException {
    int size = in.read();
    if (size == -1) {
      return -1L;
    }
    long id = 0;
    for (int i = 0; i < size; i++) {
      int b = in.read();
      if (b == -1) {
        throw new IOException("Stored order ends inside an id");
      }
      id |= ((long) b) << (8 * i);
    }
    return id;
  }
}
