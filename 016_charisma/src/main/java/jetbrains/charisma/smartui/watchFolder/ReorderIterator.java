package jetbrains.charisma.smartui.watchFolder;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;

/**
 * The issues of a folder in their new manual order after an issue was moved; tells whether the
 * moved issue and the issue it now follows were met.
 */
public interface ReorderIterator extends Iterator<Entity> {
  boolean hasLeading();

  boolean hasMoved();
}
