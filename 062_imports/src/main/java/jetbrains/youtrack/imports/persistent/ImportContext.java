package jetbrains.youtrack.imports.persistent;

import java.util.ArrayList;
import java.util.List;

import jetbrains.youtrack.scripts.model.AbstractScriptingContext;

/**
 * The scripting context of an import script. Changes of multi-value ("iterable") fields the script
 * asks for are queued and applied together when the session is flushed, before the constraints
 * are checked.
 */
public class ImportContext extends AbstractScriptingContext {
  private final List<Runnable> iterableChanges = new ArrayList<Runnable>();

  public void addIterableChange(Runnable change) {
    iterableChanges.add(change);
  }

  /**
   * Applies the queued changes in the order they were asked for, and forgets them.
   */
  public void applyIterableChanges() {
    List<Runnable> changes = new ArrayList<Runnable>(iterableChanges);
    iterableChanges.clear();
    for (Runnable change : changes) {
      change.run();
    }
  }
}
