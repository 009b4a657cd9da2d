/*
 * Holds a pair of pinned and unpinned folder lists; a null argument becomes an immutable empty
 * list, so neither getter returns null.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public class Folders {
  private List<Entity> myPinned;
  private List<Entity> myUnpinned;

  public Folders(List<Entity> pinned, List<Entity> unpinned) {
    setPinned(pinned == null ? Collections.<Entity>emptyList() : pinned);
    setUnpinned(unpinned == null ? Collections.<Entity>emptyList() : unpinned);
  }

  public List<Entity> getPinned() {
    return myPinned;
  }

  private void setPinned(List<Entity> value) {
    myPinned = value;
  }

  public List<Entity> getUnpinned() {
    return myUnpinned;
  }

  private void setUnpinned(List<Entity> value) {
    myUnpinned = value;
  }
}
