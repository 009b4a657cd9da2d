/*
 * Reads entity ids from a stream in which each id is a length byte followed by that many bytes,
 * lowest byte first, and skips ids by decoding and discarding them.
 */
package jetbrains.charisma.misc;

import java.io.IOException;
import java.io.InputStream;

import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class OrderedEntitiesIterator1 extends AbstractOrderedEntitiesIterator {

    public OrderedEntitiesIterator1(EntityIterableBase iterable, InputStream is, int entityTypeId) {
        super(iterable, is, entityTypeId);
    }

    @Override
    protected long gimmeNextId() throws IOException {
        // End of stream at the length byte returns -1; otherwise bytes are shifted into place, so
        // bytes 2, 0x34, 0x12 give 0x1234, and a length of 0 gives id 0.
        final int size = is.read();
        if (size == -1) {
            return -1L;
        }
        long id = 0;
        for (int count = 0; count < size; ) {
            id |= ((long) is.read()) << (8 * count++);
        }
        return id;
    }

    @Override
    protected void doSkip(int skipCount) throws IOException {
        // Stops early once the stream ends, so skipping past the end is harmless.
        int count = 0;
        while (count++ < skipCount && gimmeNextId() != -1L) ;
    }
}
