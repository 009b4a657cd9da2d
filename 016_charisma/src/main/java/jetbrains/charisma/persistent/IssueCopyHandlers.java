/*
 * Fans one issue copy out to a configurable list of IssueCopyHandler instances. handle passes the
 * same source and target entities to each handler in the list that getHandlers returns. The list
 * itself is supplied through setHandlers.
 */
package jetbrains.charisma.persistent;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class IssueCopyHandlers {

  private List<IssueCopyHandler> myHandlers;

  public void handle(final Entity from, final Entity to) {
    ListSequence.fromList(getHandlers()).visitAll(new IVisitor<IssueCopyHandler>() {
      public void visit(IssueCopyHandler it) {
        it.handle(from, to);
      }
    });
  }

  public List<IssueCopyHandler> getHandlers() {
    return myHandlers;
  }

  public void setHandlers(List<IssueCopyHandler> value) {
    myHandlers = value;
  }
}
